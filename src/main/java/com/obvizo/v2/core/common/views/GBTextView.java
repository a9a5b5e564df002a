/*
 * A text view that applies a settings font in one call. It gets the typeface from DataManager,
 * which loads a cached font file or falls back to the default, and it changes size and colours
 * only when the font sets them.
 */
package com.obvizo.v2.core.common.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.obvizo.v2.core.data.content.DataManager;
import com.obvizo.v2.core.data.models.settings.GBSettingsFont;

public class GBTextView extends AppCompatTextView {

    public GBTextView(Context context) {
        super(context);
    }

    public GBTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GBTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Applies a settings font: its typeface, its size in sp when set, and its colours. */
    public void setGBSettingsFont(GBSettingsFont font) {
        setTypeface(DataManager.instance().getTypeface(font.getUrl()));
        // A size of zero or less keeps the current text size.
        if (font.getSize() > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, font.getSize());
        }
        // Zero means unset. The state list puts the selected state first and the empty state set
        // last as the fallback, and the order matters because the first matching entry wins; with
        // only a selected colour, unselected text gets colour 0.
        if (font.getSelectedColor() != 0) {
            setTextColor(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                    new int[]{font.getSelectedColor(), font.getColor()}));
        } else if (font.getColor() != 0) {
            setTextColor(font.getColor());
        }
    }
}
