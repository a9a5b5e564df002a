/*
 * Static string checks: one treats blank text as missing, and the other treats only null or empty
 * text as missing.
 */
package com.obvizo.v2.core.common.utils;

public final class Utils {

    private Utils() {
    }

    /** True for a string that holds more than blanks. */
    public static boolean isStringValid(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /** True for a string that is neither null nor empty. */
    public static boolean isStringNonNull(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * Returns false at the first value that is null or blank; an empty argument list gives true.
     */
    public static boolean areStringValid(String... values) {
        for (String value : values) {
            if (!isStringValid(value)) {
                return false;
            }
        }
        return true;
    }
}
