/*
 * A horizontal LinearLayout that builds its own children in code: an ImageView for the icon and a
 * GBTextView for the label, each wrapping its content, centred together. Every constructor runs
 * the same init, so the children exist however the view is created. The getters expose them for
 * styling, which is how GBButtonGlobalStyleHelper reaches the text view.
 */
package com.obvizo.v2.core.common.views.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvizo.v2.core.common.views.GBTextView;

/** A button made of an icon followed by a text, centred. */
public class GBButtonIcon extends LinearLayout {

    /**
     * Protected, so subclasses can reach the child views that init creates.
     */
    protected ImageView mIconView;
    protected GBTextView mTextView;

    public GBButtonIcon(Context context) {
        super(context);
        init(context);
    }

    public GBButtonIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GBButtonIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // The layout itself takes presses and clicks; its plain children do not.
        setClickable(true);
        mIconView = new ImageView(context);
        // Keeps the icon's aspect ratio when its bounds are constrained.
        mIconView.setAdjustViewBounds(true);
        mTextView = new GBTextView(context);
        mTextView.setGravity(Gravity.CENTER);
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // An 8 dp gap converted with the display density; for example, density 3 gives 24 px.
        iconParams.setMarginEnd(Math.round(8 * getResources().getDisplayMetrics().density));
        addView(mIconView, iconParams);
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public ImageView getIconView() {
        return mIconView;
    }

    public GBTextView getTextView() {
        return mTextView;
    }

    public CharSequence getText() {
        return mTextView.getText();
    }

    public void setText(CharSequence text) {
        mTextView.setText(text);
    }
}
