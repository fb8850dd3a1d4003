package com.tds.common.tracker.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the methods that give a tracked page's id and name.
 */
public @interface Page {

    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.METHOD)
    @interface StringID {
    }

    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.METHOD)
    @interface StringName {
    }
}
