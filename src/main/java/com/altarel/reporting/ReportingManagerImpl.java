/*
 * Contract for a reporting backend: starting and ending a session, and sending page views and
 * categorized events with a numeric value.
 */
package com.altarel.reporting;

import android.content.Context;

public interface ReportingManagerImpl {
    public static final String EVENT_BUTTON_CLICKED = "button_clicked";
    public static final String EVENT_LIST_ITEM_CLICKED = "list_item_clicked";

    void onStartSession(Context aContext);

    void onEndSession(Context context);

    void trackPageView(String url);

    void trackEvent(String category, String action, String label, int val);
}
