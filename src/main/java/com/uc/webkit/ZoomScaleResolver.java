/*
 * Works out a page's zoom scale and its allowed range from viewport values held in CoreScaleArgs.
 * resolveScale is static and pure. It first picks a candidate scale from lastMatchScale, the
 * restored scale, the host zoom, the page's restored scale or the initial viewport scale. It then
 * builds the min/max range and clamps the scale into it. A resolver instance keeps per-WebView
 * state for one view, namely the last, initial, pending and restored scales, an args snapshot and
 * a ScaleState. It also holds a ScaleListener that receives range and scale changes. The
 * constructor also records the display density.
 */
package com.uc.webkit;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.uc.webview.export.annotations.Jni;

class ZoomScaleResolver {

    static final float MAX_ZOOM_DEFAULT = 4.0F;
    static final float MIN_ZOOM_DEFAULT = 0.25F;

    /**
     * Static, so every new resolver overwrites it with its own view's display density.
     */
    static float density;

    final WebView webView;
    final ScaleListener listener;

    float lastScale ;
    float initialScale ;
    float pendingScale ;
    float restoredScale ;
    int overviewStatus ;
    int stageId ;

    float lastHostScale = 0;
    float minScale ;
    float maxScale ;
    boolean overviewMode = false;

    CoreScaleArgs args;
    ScaleState state;

    boolean forceScalable = false;

    public ZoomScaleResolver(ScaleListener listener, WebView webView) {
        this.webView = webView;
        this.listener = listener;
        this.lastScale = 0;
        this.initialScale = 0;
        this.pendingScale = 0;
        this.restoredScale = 0;
        this.overviewStatus = 0;
        this.stageId = 0;
        this.minScale = MIN_ZOOM_DEFAULT;
        this.maxScale = MAX_ZOOM_DEFAULT;

        Context context = webView.getContext();
        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // The density scale factor is defined as the ratio of the resolution
        // in DPI of the device to the standard density, 160 DPI.
        this.density = metrics.density;

        this.args = new CoreScaleArgs();
        this.state = new ScaleState();
    }
    
    /**
     * Reads the integer setting "PageForceUserScalable" from GlobalSettings.
     */
    static int getPageForceUserScalable() {
        return GlobalSettings.getInstance().getIntValue("PageForceUserScalable");
    }

    /**
     * True only when the viewport is user-scalable and the active layout style is 4 or 2. With
     * assertions off, null args yields false.
     */
    static boolean isUserScalable(CoreScaleArgs args) {
        assert args != null;
        boolean userScalable = false;
        if ((args != null) && args.mViewportUserScalable) {
            if ((args.mActiveLayoutStyle == 4) 
                || (args.mActiveLayoutStyle == 2)) {
                userScalable = true;
            }
        }
        return userScalable;
    }

    public static ScaleResult resolveScale(CoreScaleArgs args, float scale, 
                           boolean forceScalable, float restoredScale, 
                           boolean overviewMode, float lastMatchScale) {
        // Layout style 1 plus forceScalable plus a positive restoredScale skips host and page
        // scales entirely. For example, lastMatchScale 0 and restoredScale 1.5 give a scale of
        // 1.5.
        boolean noDesignScale = args.mActiveLayoutStyle == 1;
        if (noDesignScale && forceScalable && restoredScale > 0) {
            scale = (lastMatchScale != 0) ? lastMatchScale : restoredScale;
        } else if (!(scale > 0)) {
            assert args != null;
            boolean userSet = args != null && args.mViewportUserScalable 
                && (args.mActiveLayoutStyle == 4
                    || args.mActiveLayoutStyle == 2);
            // a cleared host scale also blocks the page's restored scale
            boolean allowRestored = !(userSet && args.mHostZoomScale == CoreScaleArgs.HOST_ZOOM_SCALE_CLEARED);

            // The undefined host scale of -1 fails the > 0 test, so it falls through to the page's
            // restored scale.
            if (args.mHostZoomScale > 0 && userSet) {
                scale = args.mHostZoomScale;
            } else if (args.mPageRestoredScale > 0 && allowRestored) {
                scale = args.mPageRestoredScale;
            } else {
                scale = 0;
            }
        }
        ScaleResult result = new ScaleResult();

        // Last resort: lastMatchScale if nonzero, else the initial viewport scale. The assertion
        // expects that scale to be positive.
        if (scale <= 0) {
            scale = (lastMatchScale != 0) ? lastMatchScale : args.mInitialViewportScale;
        }
        assert scale > 0;
        result.scale = scale;
        result.adjusted = false;

        assert args != null;
        assert args.mMinimumViewportScale <= args.mInitialViewportScale;
        assert args.mInitialViewportScale <= args.mMaximumViewportScale;

        ScaleRange range = new ScaleRange();
        range.minScale = args.mMinimumViewportScale;
        range.maxScale = args.mMaximumViewportScale;
        // A page that is not user-scalable is pinned to its initial scale; in overview mode the
        // upper bound is doubled, so an initial 1.0 gives the range [1.0, 2.0].
        if (!args.mViewportUserScalable) {
            range.minScale = args.mInitialViewportScale;
            range.maxScale = args.mInitialViewportScale;
            if (overviewMode) {
                range.maxScale = range.maxScale * 2;
            }
        }
        assert range.minScale <= range.maxScale;

        boolean allowZoomOut = (args.mActiveLayoutStyle == 1) || 
            (args.mActiveLayoutStyle == 4);
        
        // Styles 1 and 4 may zoom out to the restored scale: min 0.5 with restoredScale 0.3
        // becomes min 0.3, while restoredScale 0.8 leaves 0.5.
        if (allowZoomOut && restoredScale > 0) {
            float safeZoomOutScale = Math.min(
                    range.minScale,restoredScale);
            range.minScale = safeZoomOutScale;
        }

        final float sanitizedMinZoom = range.minScale;
        final float sanitizedMaxZoom = range.maxScale;

        // If min ended up above max, max is raised to min, so the range is never inverted.
        if (sanitizedMinZoom <= sanitizedMaxZoom) {
            range.minScale = sanitizedMinZoom;
            range.maxScale = sanitizedMaxZoom;
        } else {
            range.minScale = sanitizedMinZoom;
            range.maxScale = range.minScale;
        }
        result.range = range;

        // Clamps into the range; for example 5.0 with [0.25, 4.0] becomes 4.0, and 0.1 becomes
        // 0.25.
        if(result.scale < result.range.minScale) {
            result.scale = result.range.minScale;
        } else if(result.scale > result.range.maxScale) {
            result.scale = result.range.maxScale;
        }

        // In style 1 the result never falls below the restored scale, even past the clamp.
        // adjusted tells callers that this override happened.
        if (args.mActiveLayoutStyle == 1 && result.scale < restoredScale) {
            result.scale = restoredScale;
            result.adjusted = true;
        }
        return result;
    }

    public static final class ScaleResult {
        ScaleRange range;
        float scale;
        boolean adjusted;
        public ScaleResult() {
            adjusted = false;
        }
    }

    @Jni
    static class CoreScaleArgs {
        public static int ZOOM_OVERVIEW_UNDEFINED = 0;
        public static int ZOOM_OVERVIEW_ON = 1;
        public static int ZOOM_OVERVIEW_OFF = 2;

        /**
         * -1 means no host zoom was given. 0 means it was cleared, which resolveScale tests for by
         * exact equality to stop the page's restored scale from being used.
         */
        public static float HOST_ZOOM_SCALE_UNDEFINED = -1.0f;
        public static float HOST_ZOOM_SCALE_CLEARED = 0.0f;

        float mMinimumViewportScale = MIN_ZOOM_DEFAULT;
        float mMaximumViewportScale = MAX_ZOOM_DEFAULT;
        float mInitialViewportScale = 0;
        boolean mViewportUserScalable = false;

        float mPageRestoredScale  = 0;
        int mRestoredZoomOverviewStatus =
            ZOOM_OVERVIEW_UNDEFINED;

        float mHostZoomScale = HOST_ZOOM_SCALE_UNDEFINED;

        /**
         * 1 is the style that resolveScale treats as having no design scale; 2 and 4 allow user
         * scaling, and 1 and 4 allow zooming out to the restored scale.
         */
        int mActiveLayoutStyle = 1;
        // Check if the user has set a desired layout style.
        int mSettingLayoutStyle = 1;

        int mStageId = 0;
        boolean mIsUCFitScreen = false;

        boolean mForceTempScalable = false;

        CoreScaleArgs(float minScale, float maxScale, float initScale, boolean userScalable, 
                                float pageRestoredScale, int overviewStatus, float hostScale, 
                                int activeStyle, int settingStyle, int stageId, 
                                boolean isUCFitScreen, boolean forceScalable) {
            mMinimumViewportScale = minScale;
            mMaximumViewportScale = maxScale;
            mInitialViewportScale = initScale;
            mViewportUserScalable = userScalable;
            mPageRestoredScale = pageRestoredScale;
            mRestoredZoomOverviewStatus = overviewStatus;
            mHostZoomScale = hostScale;
            mActiveLayoutStyle = activeStyle;
            mSettingLayoutStyle = settingStyle;
            mStageId = stageId;
            mIsUCFitScreen = isUCFitScreen;
            mForceTempScalable = forceScalable;
        }

        /**
         * Field-by-field equality using exact float comparison; null gives false.
         */
        boolean equalsTo(CoreScaleArgs args) {
            return (args != null) && this.mMinimumViewportScale == args.mMinimumViewportScale 
            && this.mMaximumViewportScale == args.mMaximumViewportScale
            && this.mInitialViewportScale == args.mInitialViewportScale
            && this.mViewportUserScalable == args.mViewportUserScalable
            && this.mPageRestoredScale == args.mPageRestoredScale
            && this.mRestoredZoomOverviewStatus == args.mRestoredZoomOverviewStatus
            && this.mHostZoomScale == args.mHostZoomScale
            && this.mActiveLayoutStyle == args.mActiveLayoutStyle
            && this.mSettingLayoutStyle == args.mSettingLayoutStyle
            && this.mStageId == args.mStageId 
            && this.mIsUCFitScreen == args.mIsUCFitScreen
            && this.mForceTempScalable == args.mForceTempScalable;
        }
        
        /**
         * Copies all twelve fields into a new object, so later changes to either object do not
         * affect the other.
         */
        CoreScaleArgs getCopy() {
            CoreScaleArgs args = new ZoomScaleResolver.CoreScaleArgs();
                
                args.mMinimumViewportScale = this.mMinimumViewportScale;
                args.mMaximumViewportScale = this.mMaximumViewportScale;
                args.mInitialViewportScale = this.mInitialViewportScale;
                args.mViewportUserScalable = this.mViewportUserScalable;
                
                args.mPageRestoredScale = this.mPageRestoredScale;
                args.mRestoredZoomOverviewStatus = this.mRestoredZoomOverviewStatus;
                args.mHostZoomScale = this.mHostZoomScale;
                args.mActiveLayoutStyle = this.mActiveLayoutStyle;
                
                args.mSettingLayoutStyle = this.mSettingLayoutStyle;
                args.mStageId = this.mStageId;
                args.mIsUCFitScreen = this.mIsUCFitScreen;
                args.mForceTempScalable = this.mForceTempScalable;
                
                return args;
        }

        CoreScaleArgs() {
        }
    }

    /**
     * Two flags, for a pending reset and a pending update, both starting false.
     */
    final class ScaleState {

        boolean pendingReset = false;

        boolean pendingUpdate = false;

        public ScaleState() {
            pendingReset = false;
            pendingUpdate = false;
        }
    }

    /**
     * Receives the resolved range and scale.
     */
    interface ScaleListener {

        void onScaleRangeChanged(float minZoom, float maxZoom);

        void onScaleChanged(float newScale);
    }

    /**
     * Bounds produced by resolveScale; minScale <= maxScale holds once it returns.
     */
    static final class ScaleRange {
        float minScale;
        float maxScale;
    }

}
