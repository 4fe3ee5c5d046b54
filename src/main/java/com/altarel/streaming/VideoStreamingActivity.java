/*
 * Handles a video URL opened from outside the app and chooses between streaming it, downloading
 * it, or both. If the EULA has not been accepted, onCreate shows the EULA screen first and
 * onActivityResult calls setup once the user returns. setup sends rtsp URLs straight to playback
 * and http URLs through a saved choice or an options dialog. Playback starts VideoPlayer for a
 * result; download asks DMUtils whether the URL can be queued, then enqueues it, prompts for
 * overwrite or reports an error, and finishes. mURL, isDownloadingQueued, fileDownloadResultCode
 * and the two launch flags carry state between these callbacks.
 */
package com.altarel.streaming;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.RealMediaStore;
import com.altarel.IMP.activity.video.VideoPlayer;
import com.altarel.IMP.home.EULAScreen;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

public class VideoStreamingActivity extends Activity {

    private String             TAG                        = "RP-VideoStreamingActivity";

    /**
     * String form of the intent data; used as the download key for every DMUtils call and for the
     * file name in the overwrite prompt.
     */
    private String             mURL;

    private Uri                mDataUri;

    /**
     * Set only by option 2; it is sent to the player and checked again when the player returns
     * before a download is queued.
     */
    private boolean            isDownloadingQueued;

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog.
     */
    private final int          STREAMING_OPTIONS_DIALOG   = 1;

    private final int          FILE_OVERWRITE_DIALOG      = 2;

    /**
     * True while the EULA screen is in front, so onUserLeaveHint does not finish the activity
     * underneath it.
     */
    private boolean            mEulaShown;

    /**
     * Last code from DMUtils.checkToEnqueueDownload; it holds -1 until the first check runs.
     */
    private int                fileDownloadResultCode     = -1;

    private Dialog             optionsDialog;

    private Dialog             fileOverwriteDialog;

    /**
     * True from launching VideoPlayer until its result arrives, so leaving for the player does not
     * finish this activity.
     */
    private boolean            mStreamingLaunched;

    // Activity Result Codes
    public static final int    RESULT_CODE_DOWNLOAD       = 1;

    // Activity Request Codes
    private final int          REQUEST_CODE_VIDEOSTREAMING = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Setup is deferred here; the EULA result under request code 11 resumes it in
        // onActivityResult.
        if (!EULAScreen.checkForEULATermsAccepted(this)) {
            mEulaShown = true;
            Intent intent = new Intent(this, EULAScreen.class);
            // 11 is the EULA request code
            startActivityForResult(intent, 11);
            Log.d(TAG, "onCreate:" + "EULA SHOWN");
        } else {
            setup();
        }
    }

    private void setup() {
        Intent intent = getIntent();
        mDataUri = intent.getData();
        // Stored once, because later download and overwrite steps read mURL rather than the
        // intent.
        mURL = mDataUri.toString();

        String scheme = intent.getScheme();
        // contains() makes "https" take the http branch; a scheme matching neither takes no
        // branch.
        if (scheme.contains("http") || scheme.contains("rtsp")) {
            if (scheme.contains("http")) {
                checkStreamingSettings();
            } else if (scheme.contains("rtsp")) {
                // RTSP streams are always played back
                initStreamingDownloadAction(false, 0);
            }
        }

    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.d(TAG, "onUserLeaveHint:" + mEulaShown);
        // Finishes when the user leaves the chooser, but not while the EULA or the player is
        // showing.
        if (!mEulaShown && !mStreamingLaunched) {
            finish();
        }
    }

    private void checkStreamingSettings() {
        // The saved choice is read as a long and cast; -1 means none is saved. For example, a
        // saved 2 starts playback and download with no dialog.
        int option = (int) IMPUtil.getPref(this, "streaming_pref", -1L);
        if (option == -1) {
            showDialog(STREAMING_OPTIONS_DIALOG);
        } else {
            initStreamingDownloadAction(false, option);
        }
    }

    /*
     * Method responsible for enqueuing download action and starting video player activity.
     * Options: 0 = playback, 1 = download, 2 = playback and download.
     */
    private void initStreamingDownloadAction(boolean saveSettings, int option) {
        // If save settings is 'true' then save setting calling Preference API
        if (saveSettings) {
            // Saving the choice lets checkStreamingSettings skip the dialog on later http URLs.
            IMPUtil.setPref(this, "streaming_pref", option);
            Toast.makeText(getApplicationContext(), R.string.info_reset_streaming, Toast.LENGTH_LONG).show();
        }

        if (option == 0) {
            Log.v(TAG, "playback");
            // Playback alone finishes at once, leaving isDownloadingQueued false.
            initStreamingActivity();
            finish();

        } else if (option == 1) {
            Log.v(TAG, "download");
            // Download alone never launches the player; checkForFileDownloadCode decides whether
            // to finish or show the overwrite prompt.
            fileDownloadResultCode = DMUtils.checkToEnqueueDownload(this, mURL, null, Download.MEDIA_VIDEO);
            checkForFileDownloadCode();

        } else if (option == 2) {
            Log.v(TAG, "playback & download");
            // Set before the launch so the player's extra carries true; the activity stays open to
            // handle the player's result.
            isDownloadingQueued = true;
            initStreamingActivity();

        }

    }

    private void initStreamingActivity() {
        Intent intent = new Intent(this, VideoPlayer.class);
        intent.setData(mDataUri);
        // Tells the player a download is pending after playback.
        intent.putExtra("downloadingQueued", isDownloadingQueued);
        startActivityForResult(intent, REQUEST_CODE_VIDEOSTREAMING);
        mStreamingLaunched = true;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // An id matching neither case returns null.
        Dialog dialog = null;
        final LayoutInflater factory = LayoutInflater.from(this);
        switch (id) {
            case STREAMING_OPTIONS_DIALOG:

                View view = factory.inflate(R.layout.browser_streaming, null);
                ListView listView = (ListView) view.findViewById(R.id.optionListView);
                // Three fixed rows whose positions 0, 1 and 2 are passed on as option codes in
                // onItemClick.
                listView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return 3;
                    }

                    @Override
                    public Object getItem(int position) {
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }

                    @Override
                    public View getView(int pos, View convertView, ViewGroup parent) {

                        ViewHolder vh;
                        if (convertView == null || convertView.getTag() == null) {
                            convertView = factory.inflate(R.layout.browser_streaming_item, null);
                            vh = new ViewHolder();
                            vh.icon = (ImageView) convertView.findViewById(R.id.icon);
                            vh.optionText = (TextView) convertView.findViewById(R.id.optionText);

                        } else {
                            vh = (ViewHolder) convertView.getTag();
                        }

                        // Row order must match the option numbers in initStreamingDownloadAction.
                        if (pos == 0) {
                            vh.icon.setBackgroundResource(R.drawable.icn_lg_play);
                            vh.optionText.setText(R.string.playback);
                        } else if (pos == 1) {
                            vh.icon.setBackgroundResource(R.drawable.icn_lg_download);
                            vh.optionText.setText(R.string.download);
                        } else {
                            vh.icon.setBackgroundResource(R.drawable.icn_lg_play_download);
                            vh.optionText.setText(R.string.playbackDownload);
                        }
                        return convertView;
                    }

                    class ViewHolder {
                        ImageView icon;
                        TextView  optionText;
                    }

                });

                // Its checked state becomes saveSettings when a row is tapped.
                final CheckBox defOption = (CheckBox) view.findViewById(R.id.st_defaultOption);

                optionsDialog = new AlertDialog.Builder(this)
                        .setTitle("Complete action using").setView(view).setOnKeyListener(new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                                // Back dismisses the dialog and ends the activity; returning true
                                // consumes every key event the dialog receives.
                                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                    optionsDialog.dismiss();
                                    finish();
                                }
                                return true;
                            }
                        }).create();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        // Dismissed first, since option 1 may go on to show the overwrite dialog.
                        optionsDialog.dismiss();
                        initStreamingDownloadAction(defOption.isChecked(), pos);
                    }
                });

                dialog = optionsDialog;
                break;

            case FILE_OVERWRITE_DIALOG:
                fileOverwriteDialog = new AlertDialog.Builder(this).setTitle("File Overwrite Prompt").setMessage(
                        "The file \"" + DMUtils.getFileNameFromUrl(mURL) + "\" already exists? Continue to overwrite").setPositiveButton(
                        "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Deletes the existing file, then enqueues without a new check and
                                // starts the service with the returned id.
                                DMUtils.deleteDownloadedFile(DMUtils.getFileNameFromUrl(mURL));
                                int id = DMUtils.enqueueDownload(VideoStreamingActivity.this, mURL, null, Download.MEDIA_VIDEO);
                                DMUtils.startDMService(VideoStreamingActivity.this, id);
                                finish();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel queues nothing; the database closes only if nothing else is using
                        // it.
                        checkForDBCleanUp();
                        finish();
                    }
                }).create();
                dialog = fileOverwriteDialog;
                break;
        }
        return dialog;
    }

    /*
     * Result codes: 0 = no conflict, -3 = file exists, -2 = already queued, -1 = generic error.
     */
    private void checkForFileDownloadCode() {
        Log.d(TAG, "checkForFileDownloadCode");
        // For example, an OK code enqueues and finishes, and a file-exists code shows the prompt
        // and leaves finishing to its buttons.
        if (fileDownloadResultCode == Download.AD_DOWNLOAD_OK) {
            int id = DMUtils.enqueueDownload(this, mURL, null, Download.MEDIA_VIDEO);
            // The service is started with the new download's id.
            DMUtils.startDMService(VideoStreamingActivity.this, id);
            finish();
        } else if (fileDownloadResultCode == Download.AD_DOWNLOAD_FILE_OVERWRITE) {
            showDialog(FILE_OVERWRITE_DIALOG);
        } else if (fileDownloadResultCode == Download.AD_DOWNLOAD_ALREADY_QUEUED) {
            String errorText = "Error! Download already queued.";
            Toast.makeText(VideoStreamingActivity.this, errorText, Toast.LENGTH_SHORT).show();
            checkForDBCleanUp();
            finish();
        } else if (fileDownloadResultCode == Download.AD_DOWNLOAD_ERROR_DB_MISC) {
            String errorText = "Error queueing download, check if SDCard is mounted or not full";
            Toast.makeText(VideoStreamingActivity.this, errorText, Toast.LENGTH_SHORT).show();
            checkForDBCleanUp();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_VIDEOSTREAMING) {
            mStreamingLaunched = false;
            Log.d(TAG, "onActivityResult: isDownloadingQueued:" + isDownloadingQueued);
            // A download is queued after playback only if the user chose option 2 and the player
            // returned RESULT_CODE_DOWNLOAD.
            if (resultCode == RESULT_CODE_DOWNLOAD && isDownloadingQueued) {
                fileDownloadResultCode = DMUtils.checkToEnqueueDownload(this, mURL, null, Download.MEDIA_VIDEO);
                checkForFileDownloadCode();
                if (fileDownloadResultCode == Download.AD_DOWNLOAD_FILE_OVERWRITE) {
                    // Stay open for the overwrite prompt, which finishes the activity itself.
                    return;
                }
            }
            finish();
        } else if (requestCode == 11) {
            // Cleared so onUserLeaveHint can finish the activity again; a result of 2 ends it, and
            // any other result continues to setup.
            mEulaShown = false;
            if (resultCode == 2) {
                finish();
            } else {
                setup();
            }
        } else {
            // Any other request code closes the activity.
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.v(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    private void checkForDBCleanUp() {
        // A missing "appLaunch" key counts as the app not being open.
        boolean appOpen = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("appLaunch", false);

        Log.i(TAG, "checkForCleanUp: appOpen:" + appOpen + " and mIsMediaScanning:" + RealMediaStore.mIsMediaScanning);

        // The database closes only when the app is not open, MediaUtils is inactive, no media scan
        // is running and the download service is absent. For example, a running service keeps it
        // open.
        if (!(appOpen || MediaUtils.isActive() || RealMediaStore.mIsMediaScanning) && DMUtils.sDMService == null) {
            Log.v(TAG, "Closing DB");
            DataStore.cleanUp();
        }
    }
}
