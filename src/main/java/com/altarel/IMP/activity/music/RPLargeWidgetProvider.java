/*
 * Reuses all of RPWidgetProvider's view building and system callbacks, changing only the layout
 * and the service flag that records whether a large widget exists.
 */
package com.altarel.IMP.activity.music;

import android.content.ComponentName;

import com.altarel.IMP.MediaPlaybackService;
import com.altarel.IMP.com.Constants;
import com.altarel.RealPlayer.R;

/**
 * The large home-screen music widget (layout widget_layout2); built like RPWidgetProvider.
 */
public class RPLargeWidgetProvider extends RPWidgetProvider {
    public static final ComponentName IMP_MUSIC_APPWIDGET =
            new ComponentName(Constants.IMP, RPLargeWidgetProvider.class.getName());

    /**
     * A singleton separate from RPWidgetProvider's sInstance, so each widget size keeps its own
     * art cache.
     */
    private static RPLargeWidgetProvider sInstance;

    public static synchronized RPLargeWidgetProvider getInstance() {
        if (sInstance == null) {
            sInstance = new RPLargeWidgetProvider();
        }
        return sInstance;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_layout2;
    }

    @Override
    protected void setHasWidget(boolean has) {
        MediaPlaybackService.isHasLargeWidget = has;
    }
}
