/*
 * Restyles one GBButtonIcon from a settings button. It builds a fresh rounded background with
 * UiUtils, fills or outlines it in the settings colour depending on the level, and passes the
 * settings font to the button's inner text view. The helper keeps only that button, so one is made
 * per button through startHelperButton.
 */
package com.obvizo.v2.core.common.views.buttons;

import android.graphics.drawable.GradientDrawable;

import com.obvizo.v2.core.common.utils.ui.UiUtils;
import com.obvizo.v2.core.data.models.settings.GBSettingsButton;
import com.obvizo.v2.data.SettingsConstants;

/** Styles a GBButtonIcon from a button of the settings. */
public class GBButtonGlobalStyleHelper {

    private final GBButtonIcon mButton;

    private GBButtonGlobalStyleHelper(GBButtonIcon button) {
        mButton = button;
    }

    public static GBButtonGlobalStyleHelper startHelperButton(GBButtonIcon button) {
        return new GBButtonGlobalStyleHelper(button);
    }

    /**
     * Level 1 is the main action: filled with the button's colour. Other levels are outlined in
     * it. The text takes the button's font either way.
     */
    public void styleButtonWithLevel(int level, GBSettingsButton buttonSettings) {
        // startHelperButton accepts null, so both inputs are checked here and the button is then
        // left as it was.
        if (mButton == null || buttonSettings == null) {
            return;
        }
        GradientDrawable shape = UiUtils.generateShape(mButton.getContext(), SettingsConstants.ButtonStyle.SQUARE_ROUNDED_NORMAL);
        if (level == 1) {
            shape.setColor(buttonSettings.getBackgroundColor());
        } else {
            // A 1 dp outline, for example 3 px at density 3, with no fill, so whatever lies behind
            // the button shows through.
            shape.setStroke(UiUtils.convertDpToPixel(1f, mButton.getContext()), buttonSettings.getBackgroundColor());
        }
        // A new shape is made on every call, so buttons never share one drawable's state.
        mButton.setBackground(shape);

        mButton.getTextView().setGBSettingsFont(buttonSettings.getFont());
    }
}
