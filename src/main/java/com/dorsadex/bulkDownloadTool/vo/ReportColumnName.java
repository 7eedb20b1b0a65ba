/*
 * Marks a field with a report column name, kept at runtime so reflection can read it.
 */
package com.dorsadex.bulkDownloadTool.vo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ReportColumnName {
    String value() default "";
}
