/*
 * Holds shared constants in a class whose private constructor keeps it from being instantiated.
 */
package com.obvizo.v2;

public final class CommonConstants {

    /** Date pattern of the detail pages, e.g. "14 March 2024". */
    public static final String DATE_OUTPUT_FORMATTER_GB_DATETXT4 = "d MMMM yyyy";

    private CommonConstants() {
    }
}
