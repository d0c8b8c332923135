/*
 * Shows news entries from a JSONArray with a title, content, time and unread marker for each. A
 * separate clear-all TextView stays visible only while there are entries. When the array is null
 * or empty, the adapter reports one row and draws an empty-view layout instead.
 */
package com.calvibex.chaduoduo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新闻列表适配器
 */
public class NewsAdapter extends BaseAdapter {
    
    public JSONArray array;
    private LayoutInflater inflater;
    /**
     * Owned by the caller; this adapter only switches its visibility, from both getCount and
     * getView.
     */
    private TextView cleanAll;
    
    
    public NewsAdapter(JSONArray array, Context context, TextView cleanAll) {
        this.array = array;
        this.inflater = LayoutInflater.from(context);
        this.cleanAll = cleanAll;
    }
    
    @Override
    public int getCount() {
        // A null or empty array still counts as one row, the empty placeholder.
        int count = 1;
        if(array != null && array.length() > 0){
            count = array.length();
        }else{
            // Hiding cleanAll here covers the case where getView is never called for the placeholder.
            cleanAll.setVisibility(View.GONE);
        }
        return count;
    }
    
    @Override
    public Object getItem(int position) {
        return null;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(array != null && array.length() >= 1){
            // Shown again on each bound row, so the clear-all view comes back once data arrives
            // after an empty state.
            cleanAll.setVisibility(View.VISIBLE);
            JSONObject newInfo = array.optJSONObject(position);
            ViewHolder viewHolder;
            if(convertView == null){
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.layout_new_list_item, null);
                viewHolder.tiIcon = (ImageView) convertView.findViewById(R.id.isRead);
                viewHolder.tiTitle = (TextView) convertView.findViewById(R.id.newTitle);
                viewHolder.tiContent = (TextView) convertView.findViewById(R.id.content);
                viewHolder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // An isRead of 1 hides the marker; 0, a missing key or any other value shows it.
            if(newInfo.optInt("isRead") == 1){
                viewHolder.tiIcon.setVisibility(View.GONE);
            }else{
                viewHolder.tiIcon.setVisibility(View.VISIBLE);
            }
            viewHolder.tiTitle.setText(newInfo.optString("title"));
            viewHolder.tiContent.setText(newInfo.optString("content"));
            viewHolder.time.setText(newInfo.optString("time"));
        }else{
            cleanAll.setVisibility(View.GONE);
            // Inflated fresh and left untagged on each call without data.
            convertView = inflater.inflate(R.layout.layout_empty_view, null);
        }
        return convertView;
    }
    
    private class ViewHolder {
        ImageView tiIcon;
        TextView tiTitle;
        TextView tiContent;
        TextView time;
    }
}
