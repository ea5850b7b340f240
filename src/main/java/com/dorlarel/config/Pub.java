/*
 * Formats the current local time as text, with a new SimpleDateFormat built on every call.
 */
package com.dorlarel.config;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Pub {

    /**
     * 当前时间, 如 2024-01-31 08:00:00
     */
    public static String GetTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
