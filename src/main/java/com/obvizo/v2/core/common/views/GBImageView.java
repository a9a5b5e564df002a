/*
 * An AppCompatImageView subclass with no behaviour of its own. Its three constructors forward to
 * the parent, so it can be built in code or inflated from XML, with or without a style attribute.
 */
package com.obvizo.v2.core.common.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** The image view of the app's layouts, filled by GBImageLoader. */
public class GBImageView extends AppCompatImageView {

    public GBImageView(Context context) {
        super(context);
    }

    public GBImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GBImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
