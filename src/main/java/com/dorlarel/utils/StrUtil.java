/*
 * Null-tolerant blank checks, where trim treats control characters and spaces as blank.
 */
package com.dorlarel.utils;

public class StrUtil {

    /**
     * null、空串或只有空白字符时为 true
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
