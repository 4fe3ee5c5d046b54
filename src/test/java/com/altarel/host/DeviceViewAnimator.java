package com.altarel.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's ShadowViewAnimator keeps its own index of the shown child, so
 * ViewAnimator.removeViewAt never shows the view below as a device does (IMPTabActivity's view
 * stack would pop to a blank screen). This shadow leaves ViewAnimator as it is. Registered for
 * every test in robolectric.properties.
 */
@Implements(ViewAnimator.class)
public class DeviceViewAnimator extends ShadowViewGroup {
}
