/*
 * Feeds a ListView from parallel arrays indexed by row position. The names array is required and
 * sets the row count, while the icon and keyword arrays are optional and may be shorter than it.
 * Each row uses the common_list_content layout, and its text and icon views are cached in the
 * public ViewHolder, which CommonIRListAdapter reuses for the same layout.
 */
package com.altarel.IMP.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.MediaUtils;
import com.altarel.RealPlayer.R;

/**
 * Base Adapter for list view
 * 
 * 
 */
public class CommonListAdapter extends BaseAdapter {

    private Context context;

    private String[] listNames;

    /**
     * When null, getView never touches the icon view.
     */
    private int[] listIcons;
    
    /**
     * Optional; an entry of "0" means no highlight keyword, and positions past its end show the
     * plain name.
     */
    private String[] extText;

    public CommonListAdapter(Context mContext, String[] listNames) {
        this.context = mContext;
        this.listNames = listNames;
    }

    public CommonListAdapter(Context mContext, String[] listNames, int[] listIcons) {
        this.context = mContext;
        this.listNames = listNames;
        this.listIcons = listIcons;
    }
    
    public CommonListAdapter(Context mContext, String[] listNames, int[] listIcons, String[] extText) {
        this.context = mContext;
        this.listNames = listNames;
        this.listIcons = listIcons;
        this.extText = extText;
    }

    public int getCount() {
        return listNames.length;
    }

    public Object getItem(int position) {
        return listNames[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.common_list_content, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView
                    .findViewById(R.id.common_list_content_text);
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.common_list_content_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // The length check lets extText be shorter than listNames: with two entries, rows 2 and up
        // skip highlighting.
        if (null != extText && extText.length > position) {
            String keyWord = "0".equals(extText[position]) ? null : extText[position];
            holder.text.setText(
                    MediaUtils.highLightText(context, listNames[position], keyWord));
        } else {
            holder.text.setText(listNames[position]);
        }
        // if not default, then need set icon
        if (listIcons != null) {
            holder.icon.setVisibility(View.VISIBLE);
            // Positions beyond listIcons fall back to R.drawable.icon, so three icons and five
            // names give rows 3 and 4 the fallback.
            holder.icon.setImageResource(listIcons.length > position ? listIcons[position]
                    : R.drawable.icon);
        }

        return convertView;
    }

    /**
     * Public and static so CommonIRListAdapter can tag its rows with the same holder type.
     */
    public static class ViewHolder {
        public TextView text;
        public ImageView icon;
    }
}
