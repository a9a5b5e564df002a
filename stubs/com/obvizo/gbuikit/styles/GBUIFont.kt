// Stands in for the maker's UI kit font style (com.obvizo.gbuikit), which is not served.
package com.obvizo.gbuikit.styles

/** A text style: a font file (null for the default typeface), a colour and a size in pixels. */
class GBUIFont(val fontPath: String?, val color: GBUIColor, val size: Float)
