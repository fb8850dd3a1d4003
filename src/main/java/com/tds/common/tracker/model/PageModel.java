/*
 * Holds a page's id, name and action, set through chainable setters that return the same instance,
 * and writes them as page_id, page_name and page_action into a caller's JSON object; unset fields
 * add no key.
 */
package com.tds.common.tracker.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PageModel {
    private String pageId;
    private String pageName;
    private String pageAction;

    public PageModel withPageId(String pageId) {
        this.pageId = pageId;
        return this;
    }

    public PageModel withPageName(String pageName) {
        this.pageName = pageName;
        return this;
    }

    public PageModel withPageAction(String pageAction) {
        this.pageAction = pageAction;
        return this;
    }

    public void writeTo(JSONObject json) throws JSONException {
        json.put("page_id", pageId).put("page_name", pageName).put("page_action", pageAction);
    }
}
