// Stands in for the maker's UI kit colour style (com.obvizo.gbuikit), which is not served.
package com.obvizo.gbuikit.styles

/** A colour as an ARGB int. */
class GBUIColor(val color: Int)
