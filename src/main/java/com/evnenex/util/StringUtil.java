/*
 * Treats null and the empty string as blank; a string of only spaces is not blank.
 */
package com.evnenex.util;

public class StringUtil {
    public static boolean isBlank(String string) {
        return string == null || string.equals("");
    }
}
