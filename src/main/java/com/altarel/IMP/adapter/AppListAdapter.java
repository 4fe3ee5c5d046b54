/*
 * Adapts a list of resolved activities to list rows. getView inflates app_list_item only when no
 * row is offered for reuse, keeps that row's icon and label views in a ViewHolder stored as its
 * tag, and fills them from the ResolveInfo at the position through the activity's package manager.
 */
package com.altarel.IMP.adapter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.RealPlayer.R;

import java.util.List;

/**
 * Rows of the share chooser: the icon and label of each app that can take the share intent. The
 * position is the index into the list, which the chooser's click listener reads back.
 */
public class AppListAdapter extends BaseAdapter {
    private List<ResolveInfo> mApps;
    private LayoutInflater mInflater;
    private PackageManager mPackageManager;

    /**
     * Keeps the caller's list itself; the inflater and package manager are taken from the activity
     * once here and serve every row.
     */
    public AppListAdapter(List<ResolveInfo> apps, Activity activity) {
        mApps = apps;
        mInflater = LayoutInflater.from(activity);
        mPackageManager = activity.getPackageManager();
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public Object getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it stays tied to an app only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With no row to reuse, inflate one with attachToRoot false, because the list attaches it,
        // and tag it with its views so reused rows skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.app_list_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
            holder.name = (TextView) convertView.findViewById(R.id.app_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The icon and label are loaded again on every bind, whether or not the row was reused.
        ResolveInfo info = mApps.get(position);
        holder.icon.setImageDrawable(info.loadIcon(mPackageManager));
        holder.name.setText(info.loadLabel(mPackageManager));
        return convertView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView name;
    }
}
