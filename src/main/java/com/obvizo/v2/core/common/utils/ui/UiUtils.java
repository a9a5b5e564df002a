/*
 * Stateless helpers for settings-driven UI. They do ARGB arithmetic for opacity and shading, make
 * tinted copies of drawables, render drawables into bitmaps, build the button background shape,
 * and set the overlay that darkens an image. Only the dp conversion and the shape need a Context,
 * for its display metrics.
 */
package com.obvizo.v2.core.common.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;

import com.obvizo.v2.data.SettingsConstants;

public final class UiUtils {

    /**
     * The share of the distance toward black or white that blend moves each colour channel.
     */
    private static final float SHADE_FACTOR = 0.2f;

    private UiUtils() {
    }

    /** The colour with its alpha set to the given opacity, from 0 to 1. */
    public static int addOpacity(int color, float opacity) {
        // The opacity is scaled to 0..255 and rounded; for example, 0.5 gives round(127.5) = 128,
        // and the RGB channels are kept.
        return Color.argb(Math.round(opacity * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The drawable, mutated so that the alpha reaches no other drawable of the same resource. */
    public static Drawable addOpacity(Drawable drawable, float opacity) {
        Drawable mutated = drawable.mutate();
        mutated.setAlpha(Math.round(opacity * 255));
        return mutated;
    }

    /** A copy of the drawable painted in the given colour wherever it is opaque. */
    public static Drawable createColoredDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        // A drawable with a constant state is cloned before it is mutated, so the original keeps
        // its look. A drawable without one is mutated and tinted in place.
        Drawable colored = drawable.getConstantState() != null
                ? drawable.getConstantState().newDrawable().mutate() : drawable.mutate();
        colored.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return colored;
    }

    /**
     * A BitmapDrawable returns its own bitmap rather than a new one, so the caller shares it with
     * the drawable. Any other drawable is drawn into a fresh ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1. Taking the maximum with 1 keeps createBitmap
        // from receiving a size below 1, so such a drawable becomes a 1x1 bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Changes the bounds of the passed drawable itself as a side effect.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The background shape of a button style. */
    public static GradientDrawable generateShape(Context context, SettingsConstants.ButtonStyle style) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        // Any other style gives a square-cornered rectangle. Either way the shape has no fill or
        // stroke, so the caller adds them.
        if (style == SettingsConstants.ButtonStyle.SQUARE_ROUNDED_NORMAL) {
            shape.setCornerRadius(convertDpToPixel(6f, context));
        }
        return shape;
    }

    public static int convertDpToPixel(float dp, Context context) {
        // applyDimension multiplies by the display density; for example, 6 dp at density 2.75 is
        // 16.5, which rounds to 17 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** The colour 20 % nearer black. */
    public static int getDarkenColor(int color) {
        return blend(color, Color.BLACK);
    }

    /** The colour 20 % nearer white. */
    public static int getLightenColor(int color) {
        return blend(color, Color.WHITE);
    }

    /**
     * Moves each RGB channel 20 % of its distance toward the target and keeps alpha. For example,
     * red 200 becomes 200 - 40 = 160 toward black, or 200 + 11 = 211 toward white.
     */
    private static int blend(int color, int target) {
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) + (Color.red(target) - Color.red(color)) * SHADE_FACTOR),
                Math.round(Color.green(color) + (Color.green(target) - Color.green(color)) * SHADE_FACTOR),
                Math.round(Color.blue(color) + (Color.blue(target) - Color.blue(color)) * SHADE_FACTOR));
    }

    /** A one-pixel bitmap of the colour, stretched by the view that shows it. */
    public static Bitmap generateColorBitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Paints the image effect of the settings on the overlay view: "gradient" darkens the image
     * from its bottom up, "darken" darkens it all, anything else leaves it clear.
     */
    public static void generateEffectImageOverlay(String effect, View overlay) {
        // The comparison uses the literal strings, so null, any other value, or a different letter
        // case clears the background.
        if ("gradient".equals(effect)) {
            // With BOTTOM_TOP the first colour sits at the bottom and fades to transparent at the
            // top.
            overlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{0xB3000000, Color.TRANSPARENT}));
        } else if ("darken".equals(effect)) {
            overlay.setBackground(new ColorDrawable(0x66000000));
        } else {
            overlay.setBackground(null);
        }
    }
}
