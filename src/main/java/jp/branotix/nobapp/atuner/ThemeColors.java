/*
 * Reads the current theme's colours on each load and derives the related tints the UI uses. load
 * resolves the accent, background, foreground and in-tune colours from theme attributes. It blends
 * background toward foreground for the divider and subtle colours, and picks black-based or
 * foreground-based translucent tints depending on the isLightTheme flag. load and every getter
 * share the instance monitor, so a reader never sees a half-finished load; calling load again with
 * another context refreshes every value.
 */
package jp.branotix.nobapp.atuner;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import jp.branotix.nobapp.atuner.pro.R;

public class ThemeColors {
    private boolean isLight;
    private int accentColor;
    private int backgroundColor;
    private int foregroundColor;
    private int dividerColor;
    private int subtleColor;
    private int fadedForeground;
    private int dimmedTint;
    private int foregroundCopy;
    private int backgroundCopy;
    private int inTuneColor;
    private Resources.Theme theme;

    /**
     * t is the share of dst: 0 returns src and 1 returns dst.
     */
    private int blend(int src, int dst, float t) {
        return ColorUtils.blendARGB(src, dst, t);
    }

    /**
     * A missing attribute throws. A resolved value counts as false only when it is a boolean
     * false, so any non-boolean type reads as true.
     */
    private boolean hasAttribute(int attrId) {
        TypedValue test = new TypedValue();
        if (!theme.resolveAttribute(attrId, test, true)) {
            throw new RuntimeException("Invalid attribute ID: " + attrId);
        } else {
            return test.type != TypedValue.TYPE_INT_BOOLEAN || test.data != 0;
        }
    }

    private int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * Only literal colour types are accepted. Any other resolved type, or an attribute the theme
     * lacks, throws, so load fails instead of falling back to a default.
     */
    private int resolveColor(int attrId) {
        TypedValue test = new TypedValue();
        if (!this.theme.resolveAttribute(attrId, test, true)) {
            throw new RuntimeException("Invalid attribute ID: " + attrId);
        }

        switch(test.type) {
            case TypedValue.TYPE_INT_COLOR_ARGB8:
            case TypedValue.TYPE_INT_COLOR_ARGB4:
            case TypedValue.TYPE_INT_COLOR_RGB8:
            case TypedValue.TYPE_INT_COLOR_RGB4:
                return test.data;
            default:
                throw new RuntimeException("Invalid color attribute: " + attrId);
        }
    }

    private int withAlpha(int baseColor, int alpha) {
        return ColorUtils.setAlphaComponent(baseColor, alpha);
    }

    public synchronized int getAccentColor() {
        return accentColor;
    }

    public synchronized int getBackgroundColor() {
        return backgroundColor;
    }

    public synchronized int getForegroundColor() {
        return this.foregroundColor;
    }

    public synchronized int getInTuneColor() {
        return this.inTuneColor;
    }

    public synchronized void load(Context context) {
        // theme is assigned first because every resolve call below reads it.
        this.theme = context.getTheme();
        this.accentColor = resolveColor(R.attr.colorAccent);
        this.backgroundColor = resolveColor(android.R.attr.colorBackground);
        this.foregroundColor = resolveColor(android.R.attr.colorForeground);
        // The divider lies halfway from background to foreground and the subtle colour a quarter
        // of the way; a white background and black foreground give channel values near 128 and
        // 191.
        this.dividerColor = blend(this.backgroundColor, this.foregroundColor, 0.5f);
        this.subtleColor = blend(this.backgroundColor, this.foregroundColor, 0.25f);
        this.isLight = hasAttribute(R.attr.isLightTheme);
        // Light themes use fixed black at alpha 128 and 64; dark themes use the theme foreground
        // at alpha 64 and 32.
        if (this.isLight) {
            this.fadedForeground = withAlpha(getColor(context, android.R.color.black), 128);
            this.dimmedTint = withAlpha(getColor(context, android.R.color.black), 64);
        } else {
            this.fadedForeground = withAlpha(this.foregroundColor, 64);
            this.dimmedTint = withAlpha(this.foregroundColor, 32);
        }
        this.foregroundCopy = this.foregroundColor;
        this.backgroundCopy = this.backgroundColor;
        this.inTuneColor = resolveColor(R.attr.colorInTune);
    }


    public synchronized boolean isLight() {
        return isLight;
    }

    public synchronized int getDividerColor() {
        return this.dividerColor;
    }

    public synchronized int getSubtleColor() {
        return subtleColor;
    }

    public synchronized int getFadedForeground() { return fadedForeground; }

    public synchronized int getDimmedTint() { return dimmedTint; }

    /**
     * Returns the foreground snapshot taken in load, which matches getForegroundColor.
     */
    public synchronized int getTextColor() { return foregroundCopy; }

    /**
     * The tint colour and the accent colour are the same value.
     */
    public synchronized int getTintColor() { return accentColor; }

    public synchronized boolean isDarkTheme() { return !isLight; }

    public ThemeColors(Context context) {
        load(context);
    }
}
