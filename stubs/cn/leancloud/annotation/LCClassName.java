// Stand-in for the storage SDK's annotation naming the cloud class of an object subclass.
package cn.leancloud.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LCClassName {
    String value();
}
