/*
 * Static helpers used by the media activities: typed preference access, network and storage
 * checks, alert dialogs, sharing and casting of media, track deletion behind a confirmation,
 * premium checks, date and time arithmetic, and a per-volume id. Every member is static. Two
 * static fields hold shared state: isOneDialog lets only one disk-full or disk-I/O alert be open
 * at a time, and sdUnmountedDlg keeps the current SD-card alert so a new one replaces it. Dialog
 * helpers show their dialog at once and do their work only when a button is tapped, so checks such
 * as whether the card is mounted run at tap time. Each premium check goes through checkIsPremium,
 * which also updates BillingManager.IS_PREMIUM and turns off the crossfading preference for users
 * who are not premium.
 */
package com.altarel.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ixdavan.mmid.MobileSDK.GNConfig;
import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.RealMediaStore;
import com.altarel.IMP.activity.music.MusicMainActivity;
import com.altarel.IMP.activity.music.NowPlaying;
import com.altarel.IMP.adapter.AppListAdapter;
import com.altarel.IMP.adapter.IMPExpandableListAdapter;
import com.altarel.IMP.com.Constants;
import com.altarel.IMP.home.Home;
import com.altarel.RealPlayer.R;
import com.altarel.billing.BillingManager;
import com.altarel.billing.CheckLicensing;
import com.altarel.billing.UpgradeAlertActivity;
import com.altarel.reporting.DLPStatsManager;
import com.altarel.widget.RealAlertDialog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * We'll put util functions here for the IMP project.
 *
 */

public class IMPUtil {

    private static final String TAG = "RP-IMPUtil";
    /**
     * Shared by diskFullAlert and diskIOAlert. It is true when neither alert is showing, set false
     * right after one is shown, and set back to true by that dialog's dismiss listener or Close
     * button.
     */
    private static boolean isOneDialog = true;

    /**
     * Each typed getPref/setPref pair opens the private file named package name plus
     * "_preferences", the same file PreferenceManager's default preferences use, so values are
     * visible to both. Reading a key with a getter of a different type than it was stored with
     * throws ClassCastException.
     */
    public static String getPref(Context context, String key, String def) {
        String pkgName = context.getPackageName() + "_preferences";
        SharedPreferences prefs =
            context.getSharedPreferences(pkgName, Context.MODE_PRIVATE);
        return prefs.getString(key, def);
    }

    public static void setPref(Context context, String key, String value) {
        String pkgName = context.getPackageName() + "_preferences";
        SharedPreferences prefs =
            context.getSharedPreferences(pkgName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit() writes synchronously, so a getPref call right after this returns the new value.
        editor.commit();
    }

    public static long getPref(Context context, String key, long def) {
        String pkgName = context.getPackageName() + "_preferences";
        SharedPreferences prefs =
            context.getSharedPreferences(pkgName, Context.MODE_PRIVATE);
        return prefs.getLong(key, def);
    }

    public static void setPref(Context context, String key, long value) {
        String pkgName = context.getPackageName() + "_preferences";
        SharedPreferences prefs =
            context.getSharedPreferences(pkgName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }
    
    public static boolean getPref(Context context, String key, boolean def) {
        String pkgName = context.getPackageName() + "_preferences";
        SharedPreferences prefs =
            context.getSharedPreferences(pkgName, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, def);
    }

    public static void setPref(Context context, String key, boolean value) {
        String pkgName = context.getPackageName() + "_preferences";
        SharedPreferences prefs =
            context.getSharedPreferences(pkgName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    
    /**
     * Checks if there is network connection.  Returns result of the test
     * and logs a warning if no connection is available.
     * This is non-blocking function.
     *
     * @param ctx Context of the requestor
     * @param bWifiOnly true check for WiFi connection only
     * @return state of network connection
     */
    public static boolean checkNetworkConnection(
            Context ctx, boolean bWifiOnly) {

        boolean bStatus = false;

        ConnectivityManager cm =
                (ConnectivityManager)ctx.getSystemService(
                        Context.CONNECTIVITY_SERVICE);

        // Each null case is checked before isConnected() is called below, because calling it on a
        // null NetworkInfo would throw. In Wi-Fi-only mode only the Wi-Fi network info is read, so
        // a device on cellular data with Wi-Fi down reports false.
        if (cm == null || (bWifiOnly && cm.getNetworkInfo(
                ConnectivityManager.TYPE_WIFI) == null) ||
                (!bWifiOnly && cm.getActiveNetworkInfo() == null)) {

            Log.e(TAG, "Network is offline.");

        } else {

            if (bWifiOnly) {
                bStatus = cm.getNetworkInfo(
                        ConnectivityManager.TYPE_WIFI).isConnected();
            } else {
                bStatus = cm.getActiveNetworkInfo().isConnected();
            }
        }

        // The offline case above also reaches this point, so it logs both an error and a warning.
        if (!bStatus) {
            Log.w(TAG, "Network is offline");
        }

        return bStatus;
    }

    /**
     * The OK button has a null listener, so tapping it only closes the dialog and nothing else
     * happens.
     */
    public static void showLostNetwordDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.alert)
                .setMessage(R.string.lost_network_connection)
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }

    /**
     * Same dialog as the one-argument form, but the caller supplies the message string resource
     * id.
     */
    public static void showLostNetwordDialog(Context context, int resID) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.alert)
                .setMessage(resID)
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }

    /*
     * Alert for lost network; closes the activity when confirmed.
     */
    public static void networkLostAlert(final Activity activity, String confirmationMsg) {
        // The dialog has only a positive button, and its handler finishes the given activity.
        RealAlertDialog noNetworkDlg = new RealAlertDialog.Builder(activity).create();
        noNetworkDlg.setTitle(R.string.lost_network_connection);
        noNetworkDlg.setMessage(confirmationMsg);
        noNetworkDlg.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }
        );
        noNetworkDlg.show();
    }

    public static boolean sdcardExists() {

        // Only MEDIA_MOUNTED counts. A card that is mounted read-only or is being shared reports
        // another state and gives false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * Holds the SD-card alert that is showing, or null, so removeSdUmountedAlert can close it from
     * outside.
     */
    private static RealAlertDialog sdUnmountedDlg = null;

    /*
     * Alert for unmounted SD card; goes home and closes the activity when confirmed.
     */
    public static void sdUnmountedAlert(
        final Activity activity, String confirmationMsg) {

        // Closes any earlier alert first, so at most one SD-card alert is tracked and shown
        // through this field.
        removeSdUmountedAlert();

        sdUnmountedDlg = new RealAlertDialog.Builder(activity).create();
        sdUnmountedDlg.setTitle(R.string.sdcard_missing_title);
        sdUnmountedDlg.setMessage(confirmationMsg);
        sdUnmountedDlg.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // goHome starts Home before this activity finishes, so the user ends up on
                        // Home and not on whatever activity lies below in the stack.
                        goHome(activity);
                        activity.finish();
                    }
                }
        );
        sdUnmountedDlg.show();
    }

    /**
     * Safe to call when no alert is showing. Clearing the field afterwards keeps a later call from
     * dismissing the same dialog twice.
     */
    public static void removeSdUmountedAlert() {

        if (sdUnmountedDlg != null) {
            sdUnmountedDlg.dismiss();
            sdUnmountedDlg = null;
        }
    }

    /*
     * Starts Home, clearing the activities above it.
     */
    public static void goHome(Context ctx) {

        Log.d(TAG, "goHome...");
        Intent intent = new Intent(ctx, Home.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
    }

    /**
     * Builds an ACTION_SEND intent for one local file and shows a chooser dialog sorted by app
     * label. The tapped app is made the intent's component, so the intent goes straight to that
     * app.
     */
    public static void shareContent(final Activity activity, String contentUri,
            final String type) {
        //will not share DRM content
        if (MediaUtils.isDRMWithDialog(contentUri, activity)) {
            return;
        }
        //avoid opening a file if the path really points to a stream
        Uri uri = Uri.parse(contentUri);
        String scheme = uri.getScheme();
        if (scheme == null) {
            uri = Uri.parse("file://" + contentUri);
        } else if (scheme.contains("http") || scheme.contains("rtsp")) {
            return;
        }
        // If the media is a file, pass the content URI as stream.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        // Audio and video file URIs are swapped for media-store content URIs where a row matches.
        // Images keep their file URI, because fileToContentUri converts only AudioType and
        // VideoType.
        intent.putExtra(Intent.EXTRA_STREAM, fileToContentUri(activity, type, uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final PackageManager packageManager = activity.getPackageManager();
        // Labels are loaded on every comparison, so sorting n apps loads about n log n labels.
        Comparator<ResolveInfo> APP_NAME_ORDER = new Comparator<ResolveInfo>() {
            public int compare(ResolveInfo r1, ResolveInfo r2) {
                return r1.loadLabel(packageManager).toString().compareTo(
                        r2.loadLabel(packageManager).toString());
            }
        };

        final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        Collections.sort(activities, APP_NAME_ORDER);

        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.share_dialog);
        dialog.setTitle(R.string.share);

        ListView listView = (ListView) dialog.findViewById(R.id.apps_list);

        AppListAdapter adapter = new AppListAdapter(activities, activity);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v,
                                    int pos, long arg2) {
                // pos indexes the sorted list, which is the same list the adapter was built from,
                // so the row a user taps matches the entry here.
                ResolveInfo info           = activities.get(pos);
                ActivityInfo activityInfo  = info.activityInfo;
                ComponentName name         = new ComponentName(activityInfo.applicationInfo.packageName,
                                                     activityInfo.name);
                intent.setComponent(name);
                // Only image and video shares are recorded to DLPStatsManager, each with its own
                // event tag and the target package name; audio shares are not recorded.
                if (type.equals(ImageType))
                    DLPStatsManager.getInstance(activity).trackShareEvent("psw",
                            activityInfo.applicationInfo.packageName);
                else if (type.equals(VideoType))
                    DLPStatsManager.getInstance(activity).trackShareEvent("vsw",
                            activityInfo.applicationInfo.packageName);
                activity.startActivity(intent);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Compared with equals() throughout, so callers may pass any string equal to these, not only
     * these instances.
     */
    public final static String AudioType = new String("audio/*");
    public final static String VideoType = new String("video/*");
    public final static String ImageType = new String("image/*");


    /**
     * conver file uri to content uri.
     *
     * @param Activity actParent, parent of current Activity
     * @param String type, AudioType or VideoType, to specify
     * media provider; other types are not converted.
     * @param Uri uriSrc, file uri for conversion.
     *
     * @return Uri result of conversion or uriSrc, if not found/exceptions occurs, or
     * if uriSrc is already a content uri.
     */
    public static Uri fileToContentUri(Activity actParent, String type, Uri uriSrc) {
        // With no activity there is no content resolver to query, so the input comes back
        // unchanged.
        if (null == actParent || null == uriSrc) {
            return uriSrc;
        }
        String szSrc = uriSrc.toString();
        if (null == szSrc || szSrc.startsWith("content://")) {
            return uriSrc;
        }
        Cursor cursor = null;
        Uri uriContent = null;
        try {
            szSrc = szSrc.replaceFirst("file://", "");
            if (AudioType.equals(type)) {
                cursor = actParent.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] {MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media.DATA,},
                        MediaStore.Audio.Media.DATA + "=?",
                        new String[] { szSrc },
                        null);
                if (null != cursor && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Column 0 is _ID from the projection. With id 42 the result is the audio
                    // EXTERNAL_CONTENT_URI with "/42" appended. If several rows match, the first
                    // one wins.
                    uriContent = ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            cursor.getLong(0));
                }
            } else if (VideoType.equals(type)) {
                cursor = actParent.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[] {MediaStore.Video.Media._ID,
                                MediaStore.Video.Media.DATA,},
                        MediaStore.Video.Media.DATA + "=?",
                        new String[] { szSrc },
                        null);
                if (null != cursor && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    uriContent = ContentUris.withAppendedId(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            cursor.getLong(0));
                }
            }
        } catch (Exception e) {
            //ignore
        } finally {
            // The cursor is closed even when the query or getLong throws. Such exceptions are
            // dropped and the source URI is returned.
            if (null != cursor) {
                cursor.close();
            }
        }

        if (null == uriContent) {
            uriContent = uriSrc;
        }
        return uriContent;
    }

    public static void dlnaBroadcast(final Activity activity, String contentUri, String type) {
        //will not share DRM content
        if (MediaUtils.isDRMWithDialog(contentUri, activity)) {
            return;
        }
        Uri uri = Uri.parse(Uri.encode(contentUri, "/"));
        String scheme = uri.getScheme();
        if (scheme == null) {
            uri = Uri.parse("file://" + Uri.encode(contentUri, "/"));
        }

        // Launches by the custom action "SimpleDevice.start". If no installed activity handles it,
        // the failure is only logged and the user sees nothing.
        final Intent dlnaIntent = new Intent("SimpleDevice.start");
        dlnaIntent.setType(type);
        dlnaIntent.putExtra(Intent.EXTRA_STREAM, uri);


        try {
            activity.startActivity(dlnaIntent);
        }
        catch(ActivityNotFoundException ex) {
            String message = ex.getMessage();
            Log.e(TAG, "Unable to start DLNA activity with: " + contentUri + ": " + message);
        }
    }

    public static void startFmTx(final Activity activity) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Addresses one activity by explicit package and class name. When that package is missing,
        // ActivityNotFoundException is caught and logged at debug level.
        intent.setClassName("com.altarel.htc.FMTx", "com.altarel.htc.FMTx.FMTransmitterActivity");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "launch FM Transmitter failed");
        }

    }

    /**
     * This overload refreshes through MusicMainActivity.notifyDataSetChanged() rather than an
     * adapter, and only when MediaUtils.deleteTracks reports success.
     */
    public static void deleteTracks(final MusicMainActivity activity,
            final String title, String confirmationMsg, final int[] trackIDs) {

        RealAlertDialog deleteConfirmDlg =
            new RealAlertDialog.Builder(activity).create();

        deleteConfirmDlg.setTitle(title);
        deleteConfirmDlg.setMessage(confirmationMsg);
        deleteConfirmDlg.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The card is checked when Delete is tapped, not when the dialog opens,
                        // because it may be removed while the dialog is showing.
                        if (sdcardExists()) {
                            if(MediaUtils.deleteTracks(activity, trackIDs)) {

                                // The toast is the title followed directly by the song_deleted
                                // string, with no separator added here, so that resource supplies
                                // any space.
                                StringBuffer sb = new StringBuffer(title);
                                sb.append(activity.getResources().getString(R.string.song_deleted));
                                activity.notifyDataSetChanged();
                                Toast.makeText(activity, sb.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            Toast.makeText(activity, R.string.sdcard_missing_message,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
        deleteConfirmDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
            activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing.
                    }
                }
        );

        deleteConfirmDlg.show();
    }


    /**
     * adapter is typed Object so list and expandable-list adapters can both be passed. A null or
     * other type skips the refresh but still shows the toast.
     */
    public static void deleteTracks(final Activity activity,
            final Object adapter, final String title, String confirmationMsg,
            final int[] trackIDs) {

        RealAlertDialog deleteConfirmDlg =
            new RealAlertDialog.Builder(activity).create();

        deleteConfirmDlg.setTitle(title);
        deleteConfirmDlg.setMessage(confirmationMsg);
        deleteConfirmDlg.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (sdcardExists()) {
                            if(MediaUtils.deleteTracks(activity, trackIDs)) {
                                if (null != adapter) {
                                    // BaseExpandableListAdapter and BaseAdapter have no common
                                    // refresh method, so each is cast on its own.
                                    if (adapter instanceof BaseExpandableListAdapter) {
                                        ((BaseExpandableListAdapter)adapter).
                                        notifyDataSetChanged();
                                    }
                                    else if (adapter instanceof BaseAdapter) {
                                        ((BaseAdapter)adapter).notifyDataSetChanged();
                                    }
                                }
                                StringBuffer sb = new StringBuffer(title);
                                sb.append(activity.getResources().getString(R.string.song_deleted));
                                Toast.makeText(activity, sb.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            Toast.makeText(activity, R.string.sdcard_missing_message,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
        deleteConfirmDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
            activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing.
                    }
                }
        );

        deleteConfirmDlg.show();
    }

    /**
     * Like the overload above, but gpos names the group whose data the adapter rebuilds after a
     * delete.
     */
    public static void deleteTracks(final Activity activity, final Object adapter,
            final int gpos, final String title, String confirmationMsg,
            final int[] trackIDs) {

        RealAlertDialog deleteConfirmDlg =
            new RealAlertDialog.Builder(activity).create();

        deleteConfirmDlg.setTitle(title);
        deleteConfirmDlg.setMessage(confirmationMsg);
        deleteConfirmDlg.setButton(DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (sdcardExists()) {
                            if(MediaUtils.deleteTracks(activity, trackIDs)) {
                                if (null != adapter) {
                                    // IMPExpandableListAdapter is tested first, so an adapter of
                                    // that type gets the group-aware invalidateDataAndView(gpos)
                                    // even if it would also match a later branch.
                                    if (adapter instanceof IMPExpandableListAdapter) {
                                        ((IMPExpandableListAdapter)adapter).
                                            invalidateDataAndView(gpos);
                                    }
                                    else if (adapter instanceof BaseExpandableListAdapter) {
                                        ((BaseExpandableListAdapter)adapter).
                                        notifyDataSetChanged();
                                    }
                                    else if (adapter instanceof BaseAdapter) {
                                        ((BaseAdapter)adapter).notifyDataSetChanged();
                                    }
                                }
                                StringBuffer sb = new StringBuffer(title);
                                sb.append(activity.getResources().getString(R.string.song_deleted));
                                Toast.makeText(activity, sb.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            Toast.makeText(activity, R.string.sdcard_missing_message,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
        deleteConfirmDlg.setButton(DialogInterface.BUTTON_NEGATIVE,
            activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing.
                    }
                }
        );

        deleteConfirmDlg.show();
    }

    /**
     * Each long is narrowed to its low 32 bits, so 4294967297L becomes 1, and null input returns
     * null rather than an empty array.
     */
    public static int [] toIntArray(long[] input) {
        int[] ret = null;

        if (null != input) {
            ret = new int[input.length];
            for (int i = 0; i < input.length; i++) {
                ret[i] = (int)input[i];
            }
        }
        return ret;
    }

    /**
     * Widening int to long loses nothing. Null in gives null out.
     */
    public static long [] toLongArray(int[]input) {
        long[] ret = null;

        if (null != input) {
            ret = new long[input.length];
            for (int i = 0; i < input.length; i++) {
                ret[i] = input[i];
            }
        }
        return ret;
    }

    public static void playTracks(final Activity activity, int[] trackIDs, int startIndex){
        // NowPlaying opens only when MediaUtils.playAll accepted the ids and start index;
        // otherwise the caller stays where it is.
        if (MediaUtils.playAll(activity, trackIDs, startIndex)) {
            Intent intent = new Intent(activity, NowPlaying.class);
            intent.putExtra("com.altarel.RealPlayer", true);
            activity.startActivity(intent);
        }
    }

    public static String convertDate(long time, String toFormat) {
        Date d = new Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat(toFormat);
        // The output is always in GMT, not device time. Time 0 with "yyyy-MM-dd" gives
        // "1970-01-01" on any device.
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        return sdf.format(d);
    }

    public static boolean fileExists (String url) {
        // Null gives false, not an exception. A directory also counts as existing here.
        return url == null ? false : new File(url).exists();
    }

    public static boolean dirExists (String url) {
        return url == null ? false : new File(url).isDirectory();
    }

    public static boolean deleteFile(String localUrl) {

        // Starts as true, so a null path or a file that is already gone counts as deleted. Only a
        // failed File.delete() returns false.
        boolean bDeleted = true;

        if (localUrl != null) {
            File contentFile = new File(localUrl);
            if (contentFile.exists()) {
                Log.w(TAG, "DELETE_CONTENT:  " + localUrl);
                boolean bStatus = contentFile.delete();
                if (bStatus) {
                    Log.d(TAG, "File deleted: " + localUrl);
                } else {
                    Log.e(TAG, "Could not delete file: " + localUrl);
                    bDeleted = false;
                }
            }
        }

        return bDeleted;
    }

    public static void diskFullAlert(Context context) {
        // While either disk alert is up, further calls to either method do nothing. The flag comes
        // back when the user closes or dismisses that dialog.
        if(isOneDialog) {
            new RealAlertDialog.Builder(context).create().
            setTitle(R.string.sdcard_error_title).setType().
            setMessage(context.getString(R.string.not_enough_space)).
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        isOneDialog = true;
                    }
            }).
            setButton(DialogInterface.BUTTON_NEGATIVE,
                    context.getString(R.string.close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        isOneDialog = true;
                        }
                    }).
                    show();
            // Set after show(), so nothing in this method can reset the flag before it is cleared.
            // Both the dismiss listener and the Close handler set it back to true.
            isOneDialog = false;
        }
    }

    public static void diskIOAlert(Context context) {
        if (isOneDialog) {
            new RealAlertDialog.Builder(context).create().
            setType().
            setTitle(R.string.sdcard_error_title).
            setMessage(context.getString(R.string.disk_io_toast)).
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    isOneDialog = true;
                }
            }).
            setButton(DialogInterface.BUTTON_NEGATIVE,
                    context.getString(R.string.close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            isOneDialog = true;
                        }
                    }).
                    show();
            isOneDialog = false;
        }
    }

    public static int getUnixTimestamp() {

        // Milliseconds since the epoch divided by 1000 gives whole seconds, cast to int. The
        // locale affects only the calendar's week rules, not this value.
        return (int) (new GregorianCalendar(Locale.ENGLISH).getTimeInMillis() / 1000L);
    }

    public static String formatUnknownString(Context context, String text) {

        String result = text;

        // When result is null, the || stops before text.length(), so no NullPointerException.
        // Null, "" and the literal "<unknown>" all map to the localized unknown name.
        if ((result == null) || (text.length() == 0)) {
            result = context.getString(R.string.unknown_genre_name);
        } else if (text.equals("<unknown>")) {
            result = context.getString(R.string.unknown_genre_name);
        }
        return result;

    }

    public static GNConfig getIxdaVanConfig(Context context) {
        String suid = "YOUR_IXDAVAN_CLIENT_ID-YOUR_IXDAVAN_CLIENT_TAG";

        // Gets the application context so the config does not hold on to the calling activity.
        GNConfig config = GNConfig.init(suid, context.getApplicationContext());
        config.setProperty("Content.contributor.images", "1");
        config.setProperty("Content.review", "1");
        config.setProperty("Content.contributor.biography", "1");

        // Ordered list of cover-art sizes to try, largest first, falling back to smaller ones and
        // ending with THUMBNAIL.
        config.setProperty("webservices.coverArtSizePreference",
                "LARGE,XLARGE,SMALL,MEDIUM,THUMBNAIL");
        config.setProperty("debugEnabled", "1"); // ** Enable / Disable ** //

        return config;
    }

    /**
     * Returns external storage path.
     *
     * @return path of the external storage, or "/" if it is not available
     */
    public static String getExternalStoragePath() {
        // Any state other than mounted returns "/", so callers always get a non-null path.
        boolean bExists = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        String path = "/";

        // Devices reporting "/mnt/flash" fall back to "/mnt/sdcard" or "/sdcard".
        if (bExists) {

            path = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (null == path) {
                path = "/";
            } else if ("/mnt/flash".equalsIgnoreCase(path)) {
                path = "/mnt/sdcard";
                File file = new File(path);
                if (!file.exists()) {
                    path = "/sdcard";
                    file = new File(path);
                    if (!file.exists()) {
                        path = "/";
                    }
                }
            }
        }

        return path;
    }

    // Return number of days + current time in Milliseconds
    // If you want 1 day, set 1 , 2: 2 days, -1 : minus 1 day
    public static long getTimeInDays(int intending) {
        Calendar mCalender = Calendar.getInstance();
        mCalender.setTime(new Date());
        // Calendar.getInstance() is lenient by default, so going past the year end rolls into the
        // next year: day 365 of a non-leap year plus 1 becomes January 1. A negative count moves
        // backwards the same way.
        mCalender.set(Calendar.DAY_OF_YEAR, mCalender.get(Calendar.DAY_OF_YEAR) + intending);
        return new Date(mCalender.getTimeInMillis()).getTime();
    }

    public static long getTimeInMinutes(int intending) {
        Calendar mCalender = Calendar.getInstance();
        mCalender.setTime(new Date());
        // The lenient field carries over into the hour, so 10:55 plus 10 gives 11:05, and minus 60
        // goes back one hour.
        mCalender.set(Calendar.MINUTE, mCalender.get(Calendar.MINUTE) + intending);
        return new Date(mCalender.getTimeInMillis()).getTime();
    }

    public static void showTime(long startTime, long endTime, long curTime) {

        // hh is the 12-hour clock with no AM/PM marker, so 01:00 and 13:00 look the same in this
        // log.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        String startData = dateFormat.format(new Date(startTime));
        String endData = dateFormat.format(new Date(endTime));
        // curTime is logged in whole minutes: 150000 ms shows as 2.
        Log.d(TAG, "start: " + startData + " end: " + endData + " left: " + curTime / 60000);
    }

    /**
     * Returns false on the first call ever and true on every later one, because the first call
     * stores the flag before it returns.
     */
    public static boolean checkForAPPFisrtScanning(Context context) {
        boolean isScanned = false;
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
        isScanned = sh.getBoolean("com.altarel.RealPlayer.appfirstscanning", false);
        if (!isScanned) {
            SharedPreferences.Editor edit = sh.edit();
            edit.putBoolean("com.altarel.RealPlayer.appfirstscanning", true);
            edit.commit();
        }
        return isScanned;
    }

    public static void checkAppIllegal(final Context context) {
        // The Handler is created on the calling thread, so that thread must have a Looper for the
        // alert to be shown.
        CheckLicensing checkLicensing = CheckLicensing.getInstance(context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 3: application reported as illegal
                if (msg.what == 3) {
                    // Not cancelable, so Back does not close it. Close ends the process with
                    // System.exit(0).
                    new RealAlertDialog.Builder(context).create()
                            .setTitle(R.string.alert)
                            .setType()
                            .setMessage(context.getString(R.string.licensing_app_illegal_message))
                            .setCancelable(false)
                            .setButton(DialogInterface.BUTTON_NEGATIVE,
                                    context.getString(R.string.close),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            System.exit(0);
                                        }
                                    }).show();
                }
            }
        }, true);

        checkLicensing.doCheck();
    }

    public static boolean checkIsPremium(Context context) {
        // When premium features are disabled, the check returns false at once and neither
        // BillingManager nor the preferences are touched.
        if(Constants.DisablePremiumFeatures) {
            return false;
        } else {
            if(BillingManager.getInstance(context).isPurchased()) {
                BillingManager.IS_PREMIUM = true;
                return true;
            } else {
                // Users who are not premium have crossfading turned off on every check, so a value
                // left from an earlier premium period does not stay on.
                setPref(context, "RealPlayer.general.setting.crossfading_music_key", false);
                BillingManager.IS_PREMIUM = false;
                return false;
            }
        }
    }
    
    /**
     * On false the caller also sees the upgrade screen, or a toast when premium features are
     * disabled.
     */
    public static boolean checkIsPremiumWithActivity(Context context) {
        if (!(checkIsPremium(context))) {
            showPremiumActivity(context);
            return false;
        } else {
            return true;
        }
    }

    public static void showPremiumActivity(Context context) {
        if(Constants.DisablePremiumFeatures) {
            Toast.makeText(context, R.string.unable_to_play_content, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(context, UpgradeAlertActivity.class);
            context.startActivity(intent);
        }
    }
    
    public static void showPremiumToast(final Context context) {
        // Sending to a Handler on the main looper lets a toast be shown from any thread. The empty
        // message only triggers handleMessage.
        new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if(Constants.DisablePremiumFeatures) {
                    Toast.makeText(context, R.string.unable_to_play_content, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.billing_should_upgrade_toast, Toast.LENGTH_SHORT).show();
                }
                super.handleMessage(msg);
            }
        }.sendEmptyMessage(0);
    }
    
    /**
     * Returns true for premium users, for unknown ids, and for any audio that is not
     * "audio/x-pn-realaudio". The toast and false come only for that type without premium.
     */
    public static boolean checkIsPremiumWithToastByAudioId(final Context context, int audioId) {
        if (!(checkIsPremium(context))) {
            RealMediaStore.MediaFile mMedia = DataStore.getInstance(context).getAudioById(audioId);
            if ((mMedia != null) && (mMedia.getMimeType().equals("audio/x-pn-realaudio"))) {
                showPremiumToast(context);
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * Same rule as the id-based check, but with the media object passed in, so no DataStore lookup
     * is done.
     */
    public static boolean checkIsPremiumWithToastForAudio(final Context context, RealMediaStore.MediaFile mMedia) {
        if (!(checkIsPremium(context)) &&
                (mMedia != null) &&
                (mMedia.getMimeType().equals("audio/x-pn-realaudio"))) {
            showPremiumToast(context);
            return false;
        }
        return true;
    }
    
    /**
     * Same rule again but silent: no toast, only the boolean.
     */
    public static boolean checkIsPremiumForAudioMimeType(Context context, String mimeType) {
        if (!(checkIsPremium(context)) &&
                (mimeType != null) &&
                (mimeType.equals("audio/x-pn-realaudio"))) {
            return false;
        }
        return true;
    }
    
    public static boolean checkFileIsPlayed(String path){
        boolean ret = true;
        
        // A null, empty or blank path is rejected before any prefix test.
        if (null == path || path.trim().equals("")) {
            ret = false;
        } else {
            if (path.startsWith("/") ) {

                File file =  new File(path);
                if (file.exists()) {
                    if (!file.isFile()) {
                        ret = false;
                    }
                } else{
                    ret = false;
                }
            } else if (path.startsWith("file://")){  
                String s =  path.replaceAll("file://", "");
                File file =  new File(s);
                if (file.exists()) {
                    if (!file.isFile()) {
                        ret = false;
                    }
                } else{
                    ret = false;
                }
            } else if (path.startsWith("http://") || path.startsWith("https://")) {
                // not check here
            } else if (path.startsWith("rtsp://")) {
                // not check here
            } else if (path.startsWith("content://")) {
                // not check here
            } else {
                // Network and content URIs are taken as playable without checking. Any other form,
                // such as a relative path, gives false.
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Get real file path by content uri.
     * 
     * @param context
     * @param contentUri
     * @return file path, or null if not found
     */
    public static String getFilePathByContentUri(Context context, Uri contentUri) {
        String filePath = null;
        // Only the DATA column is asked for, so a provider without it or a URI with no row gives
        // null.
        Cursor cursor = context.getContentResolver().query(contentUri,
                new String[] { MediaStore.MediaColumns.DATA}, null, null, null);
        if(cursor != null) {
            try {
                if(cursor.moveToFirst()) {
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                }
            } finally {
                // Closed in finally, so the cursor is released even if getString throws.
                if(!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        
        return filePath;
    }
    
    public static void showDiskFullToast(Context context) {
            Toast.makeText(context, R.string.not_enough_space,
                    Toast.LENGTH_SHORT).show();
    }
    
    public static String getHours(long mills){
        long hour = 0L;
        String hoursOfStr = "";
        // Milliseconds become whole minutes, with fractions dropped. 5,400,000 ms is 90 minutes
        // and gives hour 1, so the result is "1".
        long minute = mills / 1000L / 60L;
        if (minute > 0) {
            hour = minute / 60L;
        }
        if (hour == 0) {
            // Under an hour the minutes follow "0." unpadded: 1,800,000 ms gives "0.30" and
            // 300,000 ms gives "0.5".
            hoursOfStr = "0." + minute % 60L;
        } else {
            hoursOfStr = String.valueOf(hour);
        }
        return hoursOfStr;
    }
    
    public static String getUUID() {

        String s = UUID.randomUUID().toString();
        // Removes the four hyphens at fixed positions 8, 13, 18 and 23 of the 36-character UUID,
        // leaving 32 hex characters.
        return s.substring(0,8)+s.substring(9,13)+s.substring(14,18)+s.substring(19,23)+s.substring(24);
    }
    
    public static int getFileSystemId(String mountpoint) {
        int ID = -1;

        //try file system volume uuid
        try {
            // android.os.FileUtils.getFatVolumeId is gone in SDK 35: no FAT volume id, so the id
            // file below is used.
            int fatVolId = -1;

            if (fatVolId != -1) {
                return getMd5Hash("fvi_" + Integer.toHexString(fatVolId));
            }
        } catch (Throwable e) {
            //volume id not available, fall back to the id file
        }

        //check (and/or create if available) .rp_vol_id file
        File uuidFile = new File(mountpoint, ".rp_vol_id");
        String volId = null;

        if (uuidFile.exists()) {

            DataInputStream is = null;

            try {
                is = new DataInputStream(new FileInputStream(uuidFile));
                // readUTF expects the length-prefixed form writeUTF produces below. A file in any
                // other format throws, volId stays null, and a new id is written over it.
                volId = is.readUTF();
            } catch (Exception e) {
                //unreadable id file, a new one is written below
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception notGood) { }
                }
            }
        }

        if (volId != null) {
            ID = getMd5Hash("uuid_" + volId);
        } else {
            DataOutputStream os = null;

            String uuid = UUID.randomUUID().toString();

            // The new UUID is written to the id file and only then hashed. If the write fails,
            // uuid is cleared and the method returns -1, so no id is issued that would not survive
            // a restart.
            try {
                os = new DataOutputStream(new FileOutputStream(uuidFile));
                os.writeUTF(uuid);
            } catch (Exception e) {
                uuid = null;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception notGood) {}
                }
            }

            if (uuid != null) {
                ID = getMd5Hash("uuid_" + uuid);
            }
        }

        return ID;
    }

    private static int getMd5Hash(String forHash) {
        int ID = -1;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset. If MD5 is unavailable, the method
            // returns -1.
            md.update(forHash.getBytes());
            byte[] messageDigest = md.digest();

            for (int i = 0; i < messageDigest.length; i += 4) {
                ID = messageDigest[i] * 0x1000000 +
                     messageDigest[i] * 0x10000 +
                     messageDigest[i] * 0x100 +
                     messageDigest[i];
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return ID;
    }
}
