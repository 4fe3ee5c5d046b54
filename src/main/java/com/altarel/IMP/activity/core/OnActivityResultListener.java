/*
 * A callback the tab activity uses to pass activity results to the top view.
 */
package com.altarel.IMP.activity.core;

import android.content.Intent;

public interface OnActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
