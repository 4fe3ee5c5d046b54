/*
 * Optional callback for the top view when the tab activity is destroyed.
 */
package com.altarel.IMP.activity.core;

public interface onDestroyListener {
    public void onDestroy();
}
