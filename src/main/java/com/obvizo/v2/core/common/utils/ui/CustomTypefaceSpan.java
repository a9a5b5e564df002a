/*
 * The typeface is set when text is measured as well as when it is drawn, so line widths are
 * computed with the same glyphs that are painted; a span that only changed drawing would lay the
 * text out in the old font.
 */
package com.obvizo.v2.core.common.utils.ui;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Span that draws its range with the given typeface. */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public CustomTypefaceSpan(Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }
}
