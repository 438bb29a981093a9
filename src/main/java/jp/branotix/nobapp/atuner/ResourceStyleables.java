package jp.branotix.nobapp.atuner;

import jp.branotix.nobapp.atuner.pro.R;

/**
 * Attribute arrays of the app's custom views (res/values/attrs.xml). Each array is sorted by
 * attribute id, which is the order the views read the indexes in.
 */
public final class ResourceStyleables {
    /** aspectRatio */
    public static final int[] GaugeView = R.styleable.GaugeView;
    /** labelTextSize */
    public static final int[] pitchLabelAttrs = R.styleable.pitchLabelAttrs;
    /** pitchIndex, pitchIndexMax, pitchIndexMin */
    public static final int[] pitchSelectorAttrs = R.styleable.pitchSelectorAttrs;
    /** description, direction, directionLandscape, markIcon, offsetRatioX, offsetRatioY, radiusScale, separation, target, titleText */
    public static final int[] CoachMark = R.styleable.CoachMark;

    private ResourceStyleables() {
    }
}
