/*
 * Feeds a ListView from a list of CommonListItem entries, each row showing a name highlighted by
 * an optional keyword and an optional icon. getView inflates the shared common_list_content layout
 * only when no recycled row is given, and caches its text and icon views in a
 * CommonListAdapter.ViewHolder tag so later calls skip the view lookups. The list is stored by
 * reference, so the caller's changes to it show the next time rows are drawn.
 */
package com.altarel.IMP.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.MediaUtils;
import com.altarel.RealPlayer.R;

import java.util.List;

/**
 * Base Adapter for list view
 * 
 */
public class CommonIRListAdapter extends BaseAdapter {

	private Context context;

    /**
     * Stored as given; getCount and getView read it on every call, so it must not be null.
     */
    private List<CommonListItem> items;

    public CommonIRListAdapter(Context mContext, List<CommonListItem> items) {
        this.context = mContext;
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
    	Log.d("RP-SlackerClient",
				"CommonIRListAdapter.getItem() called");
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds or recycles a row and then fills it from items.get(position), so position must be
     * within the list.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        CommonListAdapter.ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.common_list_content, null);
            holder = new CommonListAdapter.ViewHolder();
            holder.text = (TextView) convertView
                    .findViewById(R.id.common_list_content_text);
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.common_list_content_button);
            convertView.setTag(holder);
        } else {
            holder = (CommonListAdapter.ViewHolder) convertView.getTag();
        }

        // A recycled row still shows the previous item's text and icon, so both are set on every
        // call below.
        CommonListItem item = items.get(position);
        // The text "0" counts as no keyword, so highLightText gets null: extText "0" shows the
        // plain name, while "ab" passes "ab" as the keyword.
        String keyWord = "0".equals(item.extText) ? null : item.extText;
        holder.text.setText(MediaUtils.highLightText(context, item.name, keyWord));
        // if not default, then need set icon
        if (item.icon != 0) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(item.icon);
        } else {
            // Recycled rows may still hold another item's icon, so the drawable is cleared for
            // items without one.
            holder.icon.setImageDrawable(null);
        }

        return convertView;
    }

    /**
     * Its fields are package-private so getView can read them directly; the no-argument
     * constructor leaves name and extText null and icon 0.
     */
    public static class CommonListItem {
        public CommonListItem() {

        }

        public CommonListItem(CharSequence name, Integer icon, String extText) {
            this.name = name;
            this.icon = icon;
            this.extText = extText;
        }

        CharSequence name = null;

        /**
         * Zero means no icon, and getView then clears the icon view.
         */
        Integer icon = 0;

        String extText = null;
    }
}
