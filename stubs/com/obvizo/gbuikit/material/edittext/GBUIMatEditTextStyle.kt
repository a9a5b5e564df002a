// Stand-in for the style holder of the maker's UI kit material edit text (not served here):
// only the field alignment the app uses.
package com.obvizo.gbuikit.material.edittext

object GBUIMatEditTextStyle {

    /** The side the field's text and hint are aligned to. */
    enum class FieldAlignment {
        LEFT,
        RIGHT
    }
}
