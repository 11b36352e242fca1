/*
 * Static helpers for reading theme attributes. resolveColor and resolveResourceId look an
 * attribute up in a context's theme. obtainTheme builds a copy of that theme with an overlay
 * applied. getTextColor and getDisabledColor read from such a theme, so a caller can derive colors
 * under an overlay without changing the context's own theme.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Reads colors and styles from themes. */
public final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /** @return the color the context's theme gives the attribute, or 0 when it has none. */
    public static int resolveColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs is true, so reference chains are followed to the final value. A false result
        // means the theme lacks the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A color resource (possibly a state list) gives its default color; a literal its data.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** @return the resource (for example a style) the attribute names, or 0 when unset. */
    public static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** @return the context's theme with the given style (an overlay) applied on top. */
    public static Resources.Theme obtainTheme(final Context context, final int themeId) {
        final Resources.Theme theme = context.getResources().newTheme();
        // setTo copies the context's theme into the new one, so applying the overlay leaves the
        // original theme unchanged.
        theme.setTo(context.getTheme());
        // force is true, so the overlay's values replace values the base theme already sets.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /** @return the theme's primary text color. */
    public static int getTextColor(final Resources.Theme theme) {
        final TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        final ColorStateList colors = a.getColorStateList(0);
        // The array is recycled as soon as the state list has been read from it, since TypedArrays
        // are pooled.
        a.recycle();
        return colors != null ? colors.getDefaultColor() : 0;
    }

    /** @return the color with its alpha scaled by the theme's disabledAlpha. */
    public static int getDisabledColor(final Resources.Theme theme, final int color) {
        final TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // Defaults to 1 when the theme lacks disabledAlpha, which leaves the color unchanged.
        final float alpha = a.getFloat(0, 1f);
        a.recycle();
        // Only the alpha byte changes: 0xFF336699 with alpha 0.5 gives round(127.5) = 128, so
        // 0x80336699. The shift can make the int negative, but the ARGB bit pattern is still
        // correct.
        return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0x00ffffff);
    }
}
