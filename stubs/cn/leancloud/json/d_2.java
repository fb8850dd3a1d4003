// Stand-in for the storage SDK's JSON object, the answer to follow and unfollow.
package cn.leancloud.json;

import java.util.HashMap;

public class d_2 extends HashMap<String, Object> {
}
