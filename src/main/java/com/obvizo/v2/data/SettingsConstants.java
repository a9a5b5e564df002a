/*
 * Groups setting enums in one holder that cannot be instantiated: a section's service, and the
 * styles that buttons are drawn with.
 */
package com.obvizo.v2.data;

public final class SettingsConstants {

    private SettingsConstants() {
    }

    /** Service of a section, as named by its "service" setting. */
    public enum Service {
        ARTICLES,
        PODCAST,
        LIVE,
        LIVEPLUS
    }

    public enum AppleButtonStyle {
        DARK,
        LIGHT
    }

    public enum ButtonStyle {
        SQUARE_ROUNDED_NORMAL
    }
}
