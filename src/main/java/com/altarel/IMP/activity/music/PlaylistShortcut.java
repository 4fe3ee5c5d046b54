/*
 * Shows a one-screen list of playlists that starts playback of the chosen one, and also answers
 * the launcher's request to create a shortcut to itself. The first two rows are always the
 * built-in most-played and recently-added lists, followed by one row per stored playlist. Names
 * and track counts live in two parallel lists that the adapter reads directly, so refreshing them
 * in place and notifying the adapter updates the screen. A broadcast receiver rebuilds those lists
 * after a media scan and shows or dismisses the no-sdcard dialog as storage is removed or
 * rescanned.
 */
package com.altarel.IMP.activity.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.home.EULAScreen;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;
import com.altarel.widget.RealAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class PlaylistShortcut extends Activity implements AdapterView.OnItemClickListener {
    private final String TAG = "RP-PlaylistShortcut";
    // Shortcut
    public static final String START_SHORTCUT_KEY = "com.altarel.IMP.shortcut.start";
    /**
     * Extra placed on the shortcut's launch intent by setupShortcut.
     */
    private static final String EXTRA_KEY = "com.altarel.IMP.activity.music.PlaylistShortcut";
    /**
     * Rows of stored playlists; adapter row N maps to cursor row N - 2.
     */
    private Cursor mPlaylistCursor = null;
    private int mPlaylistIdIndex;
    private int mPlaylistNameIndex;
    /**
     * Set as a side effect of getPlaylistCursor together with the two column indexes; it stays at
     * its old value when the query returns null.
     */
    private int mPlaylistCount = 0;
    private CommonListAdapter adapter;
    private boolean mSDCardExisted = false;
    private int mostPlayedTracksCount;
    private int recentlyAddedTracksCount;
    private RealAlertDialog alertDialog;
    /**
     * Parallel to playlist_size: index i in each describes the same row, with indexes 0 and 1
     * reserved for the built-in lists.
     */
    private ArrayList<String> playlist_names = new ArrayList<String>();
    private ArrayList<Integer> playlist_size = new ArrayList<Integer>();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i(TAG, "onCreate()!");
        Intent intent = getIntent();
        // A shortcut launch arrives with ACTION_MAIN, so it falls through to the normal list
        // screen below.
        String callingAction = intent.getAction();
        // shortcut version - user is adding a shortcut
        if (Intent.ACTION_CREATE_SHORTCUT.equals(callingAction)) {
            setupShortcut();
            finish();
            return;
        }

     // check EULA
        if (!EULAScreen.checkForEULATermsAccepted(this)) {
            Intent eulaintent = new Intent(this, EULAScreen.class);
            eulaintent.putExtra(START_SHORTCUT_KEY, true);
            startActivityForResult(eulaintent, 11);
            Log.d(TAG, "onCreate:EULA SHOWN");
            return;
        }

        MediaUtils.bindToMusicService(this);

        // shortcut version - starting the application
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set layout
        setContentView(R.layout.playlist_layout);

        TextView title = (TextView) findViewById(R.id.title_7_txt_1x1);
        title.setText(R.string.playlists);

        ListView lv = (ListView)findViewById(R.id.playlist_list);

        // Home button
        Button homeButton = (Button) findViewById(R.id.HomeButton);
        homeButton.setOnClickListener(mHomeBtnListener);

        // Must run before initialQuery, which can only show the dialog if it already exists.
        noSDCardAlert();

        initialQuery();
        mPlaylistCursor = getPlaylistCursor();

        // Row 0 and row 1 are fixed; onItemClick relies on this order when it subtracts 2 for
        // stored playlists.
        playlist_names.add(getString(R.string.most_played));
        playlist_size.add(mostPlayedTracksCount);
        playlist_names.add(getString(R.string.recently_added));
        playlist_size.add(recentlyAddedTracksCount);
        for (int i = 0; i < mPlaylistCount; i++) {
            mPlaylistCursor.moveToPosition(i);

            playlist_names.add(mPlaylistCursor.getString(mPlaylistNameIndex));
            int id = mPlaylistCursor.getInt(mPlaylistIdIndex);
            int count = DataStore.getInstance(this).getPlaylistAudioCountByID(id);
            playlist_size.add(count);
        }

        adapter = new CommonListAdapter(this,playlist_names,playlist_size);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        // Registered last, so a scan broadcast can only arrive after the lists and adapter exist.
        registerMainListener();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        Log.d(TAG, "requestCode: " + requestCode);
    }

    @Override
    public void finish() {
        // finish and onDestroy both unregister; clearing the flag makes the second call skip
        // unregisterReceiver.
        if (mMainListener != null && mIsRegistered) {
            unregisterReceiver(mMainListener);
            mIsRegistered = false;
        }
        // Dropping the dialog stops the receiver from showing or dismissing it once the activity
        // is finishing.
        alertDialog=null;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (mMainListener != null && mIsRegistered) {
            unregisterReceiver(mMainListener);
            mIsRegistered = false;
        }
        MediaUtils.unbindFromMusicService(this);
        if(mPlaylistCursor != null){
            mPlaylistCursor.close();
        }
        super.onDestroy();
    }

    private View.OnClickListener mHomeBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IMPUtil.goHome(PlaylistShortcut.this);
            finish();
        }
    };

    @Override
    public void onItemClick(AdapterView<?> prent, View v, int postion, long id) {
        // Rows with a zero count do nothing, so empty lists never start playback.
        if(playlist_size.get(postion) > 0 ){
            int[] ids = null;
            // The built-in lists are queried again on click rather than cached, and only when a
            // card is present.
            if(postion == 0){
                if(mSDCardExisted)
                    ids = DataStore.getInstance().getAudioListByPlayCount(1);
            }else if(postion == 1){
                if(mSDCardExisted)
                    ids = DataStore.getInstance().getAudioIDsByRecentTime(this);
            }else{
                try{
                    Cursor cs = mPlaylistCursor;
                    // Example: row 3 reads cursor row 1, the second stored playlist.
                    cs.moveToPosition(postion - 2);
                    int listId = cs.getInt(mPlaylistIdIndex);
                    ids = getTacksIdByPlaylistId(listId);
                }catch(Exception e){
                    Log.e(TAG, "Exception: onItemClick " + e.getMessage());
                }
            }

            // If no ids were found or the card is gone, the activity stays open; otherwise it
            // finishes whether or not playback started.
            if(ids != null && mSDCardExisted){
                // now, play them!
                if(MediaUtils.playAll(this, ids, 0)) {
                    Intent intent = new Intent(this, NowPlaying.class);
                    startActivity(intent);
                }
                finish();
            }
        }
    }

    /**
     * Besides returning the cursor, refreshes mPlaylistCount and the id and name column indexes
     * that the row loops and onItemClick use.
     */
    private Cursor getPlaylistCursor(){
        DataStore ds = DataStore.getInstance(this);
        Cursor cs = ds.getPlaylists();

        if(cs != null){
            mPlaylistCount = cs.getCount();
            mPlaylistIdIndex = cs.getColumnIndex(MediaStore.Audio.Playlists._ID);
            mPlaylistNameIndex = cs.getColumnIndex(MediaStore.Audio.Playlists.NAME);
        }

        return cs;
    }

    /**
     * Returns null when the playlist has no tracks; the cursor is closed on both paths. The array
     * is sized from getCount before the rows are walked, so it holds one id per row.
     */
    private int[] getTacksIdByPlaylistId(int playlistId){
        DataStore ds = DataStore.getInstance(this);
        Cursor cs = ds.getAudiosByPlaylistId(playlistId);
        int[] tracks = null;
        if(cs.moveToFirst()){
            tracks = new int[cs.getCount()];
            int index = cs.getColumnIndex(BaseColumns._ID);
            int i = 0;
            do{
                tracks[i] = cs.getInt(index);
                i++;
            }while(cs.moveToNext());
            cs.close();
        }else{
            cs.close();
        }

        return tracks;
    }

    private void setupShortcut() {
        // Create the shortcut intent
        final Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        // Points the shortcut back at this same activity.
        shortcutIntent.setClassName(this, this.getClass().getName());
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        shortcutIntent.putExtra(EXTRA_KEY, "RealPlayer provided this shortcut");

        // create the return intent
        final Intent intent = new Intent();
        // These keys are the string values of the standard shortcut extras: launch intent, label
        // and icon.
        intent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
        intent.putExtra("android.intent.extra.shortcut.NAME", getString(R.string.playlists_shortcut));
        final Parcelable appIcon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
        intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", appIcon);

        setResult(RESULT_OK, intent);
    }
    private BroadcastReceiver mMainListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "Main listener: " + action);
            if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                // Counts are refreshed first so the rebuilt rows 0 and 1 show new values.
                initialQuery();
                // swap in the fresh playlist cursor so names and ids match the new count
                Cursor newCursor = getPlaylistCursor();
                // The old cursor is kept if the new query fails, so the loop below still reads
                // from an open cursor.
                if (newCursor != null) {
                    if (mPlaylistCursor != null)
                        mPlaylistCursor.close();
                    mPlaylistCursor = newCursor;
                }

                // The lists are cleared and refilled in place because the adapter holds these same
                // list objects.
                playlist_names.clear();
                playlist_size.clear();
                playlist_names.add(getString(R.string.most_played));
                playlist_size.add(mostPlayedTracksCount);
                playlist_names.add(getString(R.string.recently_added));
                playlist_size.add(recentlyAddedTracksCount);
                for (int i = 0; i < mPlaylistCount; i++) {
                    mPlaylistCursor.moveToPosition(i);
                    playlist_names.add(mPlaylistCursor.getString(mPlaylistNameIndex));
                    int id = mPlaylistCursor.getInt(mPlaylistIdIndex);
                    int count = DataStore.getInstance().getPlaylistAudioCountByID(id);
                    playlist_size.add(count);
                }

                // The dialog is dismissed because a finished scan means storage is readable again.
                if(adapter != null)
                    adapter.notifyDataSetChanged();

                if(alertDialog != null)
                    alertDialog.dismiss();
            }else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_EJECT.equals(action)) {
                if(alertDialog != null)
                    alertDialog.show();
            }
        }
    };
    private boolean mIsRegistered = false;

    private void registerMainListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction("com.altarel.RealPlayer.connectivityChanged");
        // With a file data scheme, only broadcasts carrying a file URI match, which is how the
        // media mount and scan broadcasts are sent.
        filter.addDataScheme("file");
        if (!mIsRegistered) {
            mIsRegistered = true;
            // A copy of the filter is registered; the flag prevents registering the same receiver
            // twice.
            registerReceiver(mMainListener, new IntentFilter(filter));
        }
    }

    /**
     * Reads the activity's name and count lists by reference and renders each row through
     * MediaUtils.highLightText.
     */
    private class CommonListAdapter extends BaseAdapter{

            public class ViewHolder {
               public TextView text;
            }

            private List<String> listNames;
            private List<Integer> listCounts;
            private Context context;
            public CommonListAdapter(Context mContext, List<String> items, List<Integer> itemCounts){
                this.context = mContext;
                this.listNames = items;
                this.listCounts = itemCounts;
            }
            @Override
            public int getCount() {

                return listNames.size();
            }

            @Override
            public Object getItem(int postion) {

                return listNames.get(postion);
            }

            @Override
            public long getItemId(int postion) {

                // Row ids are simply positions, matching how onItemClick indexes the lists.
                return postion;
            }

            @Override
            public View getView(int postion, View view, ViewGroup parent) {
                ViewHolder holder;
                String countStr = null;
                // Rows are inflated once and reused; the holder cached in the tag avoids repeated
                // findViewById calls.
                if(view == null){
                    view = LayoutInflater.from(context).inflate(R.layout.common_list_content,null);
                    holder = new ViewHolder();

                    holder.text = (TextView)view.findViewById(R.id.common_list_content_text);

                    view.setTag(holder);
                }else{
                    holder = (ViewHolder)view.getTag();
                }

                // A zero count passes null instead of "0" to the highlighter.
                if(listCounts.get(postion) != 0)
                    countStr = listCounts.get(postion).toString();

                   holder.text.setText(MediaUtils.highLightText(context,listNames.get(postion),countStr));

                return view;
            }

    }

    private void initialQuery(){
        // Without a card, both counts keep their previous values, which are 0 on first launch.
        mSDCardExisted = IMPUtil.sdcardExists();
        if(mSDCardExisted){
            DataStore.getInstance(getApplicationContext());
            // Play-count threshold 1 matches the query onItemClick runs for row 0, so the
            // displayed count and the played list come from the same call.
            int[] ids = DataStore.getInstance().getAudioListByPlayCount(1);
            if (ids != null) {
                mostPlayedTracksCount = ids.length;
            } else {
                mostPlayedTracksCount = 0;
            }
            ids = DataStore.getInstance().getAudioIDsByRecentTime(this);
            if (ids != null) {
                recentlyAddedTracksCount = ids.length;
            } else {
                recentlyAddedTracksCount = 0;
            }
        }else{
            if(alertDialog != null)
                alertDialog.show();
        }
    }

    /**
     * The dialog is only built here; initialQuery and the receiver decide when it is shown.
     * Closing it ends the activity.
     */
    private void noSDCardAlert(){
            // build the alert shown when no sdcard is detected
            alertDialog = new RealAlertDialog.Builder(this)
                        .setTitle(R.string.no_sdcard_title)
                        .setMessage(R.string.no_sdcard_music)
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
    }
}
