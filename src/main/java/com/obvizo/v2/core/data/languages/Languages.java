/*
 * Static getters that each resolve one string resource through the application context. This lets
 * callers without a Context get the accessibility, sleep mode and sign-in texts.
 */
package com.obvizo.v2.core.data.languages;

import com.obvizo.ctfbearapp.R;
import com.obvizo.v2.GBApplication;

/** The app's texts, from its string resources. */
public final class Languages {

    /**
     * Has only static members and is never instantiated.
     */
    private Languages() {
    }

    /**
     * Looks the resource up on every call, with nothing cached, so the text follows the app's
     * current locale. It needs GBApplication.getAppContext() to return a context.
     */
    private static String text(int resId) {
        return GBApplication.getAppContext().getString(resId);
    }

    public static String getAccessibilitySoundPlayButton() {
        return text(R.string.accessibility_sound_play_button);
    }

    public static String getAccessibilitySoundPauseButton() {
        return text(R.string.accessibility_sound_pause_button);
    }

    public static String getAccessibilitySoundNextButton() {
        return text(R.string.accessibility_sound_next_button);
    }

    public static String getAccessibilitySoundPreviousButton() {
        return text(R.string.accessibility_sound_previous_button);
    }

    public static String getAccessibilitySoundZoomImageButton() {
        return text(R.string.accessibility_sound_zoom_image_button);
    }

    public static String getAccessibilityPlayerCloseButton() {
        return text(R.string.accessibility_player_close_button);
    }

    public static String getLivePlusSleepModeTurnOff() {
        return text(R.string.liveplus_sleep_mode_turn_off);
    }

    public static String getLivePlusSleepModeStartSleepMode() {
        return text(R.string.liveplus_sleep_mode_start_sleep_mode);
    }

    public static String getSigninWithApple() {
        return text(R.string.signin_with_apple);
    }
}
