package com.altarel.IMP.photo;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altarel.IMP.RealMediaStore;
import com.altarel.RealPlayer.R;

/**
 * A class representing the title bar in the media viewer. It can set information
 * for the title, as well as setup various buttons in the title bar.
 */
public class TitleBar {

        private static String TAG = "RP-TitleBar";
        
        private ProgressBar mScanning;

        /** Top line of the title bar. */
        private TextView mTopLine;
        /** First title line. */
        private TextView mLine1;
        private MediaViewer mParent;
        private boolean mInited = false;

        /** Home button. */
        private Button mHomeBtn;
        
        /** Creates the TitleBar for the given MediaViewer. */
        public TitleBar(MediaViewer parent) {
                mParent = parent;                
        }
        
        /** Initializes the title bar for the view. */
        public void start() {                        
                // The views are looked up and the listener attached only once, however often start
                // is called.
                if (!mInited) {
                        // setup home button
                        mHomeBtn = (Button)mParent.findViewById(R.id.HomeButton);
                        mTopLine = (TextView)mParent.findViewById(R.id.TopText);
                        mLine1 = (TextView)mParent.findViewById(R.id.TitleText);
                        mScanning = (ProgressBar)mParent.findViewById(R.id.ScanningProgressBar);
                        
                        mHomeBtn.setOnClickListener(mHomeBtnListener);
                        
                        mInited = true;
                }

                // The scanning indicator is hidden only when no media scan is running; if it is
                // null, nothing happens.
                if (!RealMediaStore.getMediaStore().isMediaScanning()) {        //not in scanning
                    if (mScanning != null) {
                            mScanning.setVisibility(View.GONE);
                    }
                }
        }
        
        /** Sets the top line of the title bar to be a string. */
        public void setTopTitle(int stringID) {
                // The setters check for null because they may be called before start has looked up
                // the views.
                if(mTopLine != null) mTopLine.setText(stringID);
        }
        
        /** Sets the top line of the title bar to be a const character string. */
        public void setTopTitle(String title) {
                if(mTopLine != null) mTopLine.setText(title);
        }

        /**
         * Sets the first line of the title bar to be a given resource, int.
         */
        public void setTitle(int stringID) {
                // 0 is never a valid resource id, and setText(0) would throw
                // Resources.NotFoundException, so the line is cleared instead.
                if (stringID == 0) {
                        Log.w(TAG, "setTitle(int):" + stringID);
                        if(mLine1 != null) mLine1.setText("");
                }
                else {
                        if(mLine1 != null) mLine1.setText(stringID);
                }
        }
        
        /** 
         * Sets the first line of the title bar to be a given string. 
         */
        public void setTitle(String title) {
                if(mLine1 != null) mLine1.setText(title);
        }


        /** 
         * Hides the home button. 
         */
        public void hideHomeButton() {
                // No null check here: call this only after start has found the button.
                mHomeBtn.setVisibility(View.GONE);
        }
        
        /** 
         * A listener that performs the "home" action. 
         */
        private android.view.View.OnClickListener mHomeBtnListener =
                new android.view.View.OnClickListener() {
                        public void onClick(View v) {
                                // The parent MediaViewer handles navigation home.
                                mParent.clickHome();
                        }
                };
}
