/*
 * A RelativeLayout child for the view stack that inflates a given layout into itself, optionally
 * applies a gravity, and sets the activity's title from a string resource. Subclasses must supply
 * the remaining ViewAnimatorChild methods.
 */
package com.altarel.IMP.activity.core;

import android.widget.RelativeLayout;

public abstract class IMPTabView extends RelativeLayout implements ViewAnimatorChild {
    private IMPTabActivity mActivity;
    private int mLayoutResId;
    private int mTitleResId;
    private int mGravity;

    public IMPTabView(IMPTabActivity activity, int layoutResId, int titleResId, int gravity) {
        super(activity);
        init(activity, layoutResId, titleResId, gravity);
    }

    public IMPTabView(IMPTabActivity activity, int layoutResId, int titleResId) {
        super(activity);
        init(activity, layoutResId, titleResId, 0);
    }

    private void init(IMPTabActivity activity, int layoutResId, int titleResId, int gravity) {
        mActivity = activity;
        mLayoutResId = layoutResId;
        mTitleResId = titleResId;
        mGravity = gravity;
        initView();        
    }
    
    protected void initView() {
        // A gravity of 0 leaves the RelativeLayout default. initView runs during construction,
        // before any subclass field initializers.
        if (mGravity != 0) {
            setGravity(mGravity);
        }
        addView(inflate(mActivity, mLayoutResId, null));
    }

    public void setTitleBar() {
        mActivity.setTitleBar(mTitleResId);
    }
}
