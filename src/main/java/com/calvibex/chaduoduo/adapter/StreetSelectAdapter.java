/*
 * Shows region names from a JSONArray, each with a left-side icon that marks whether it is chosen,
 * or one empty-tip row when the array is null or empty. Selection state is read from each object's
 * isChoice value on every bind, so the icon changes only after that value changes and the list
 * redraws.
 */
package com.calvibex.chaduoduo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商圈选择按钮适配器
 */
public class StreetSelectAdapter extends BaseAdapter {
    
    /**
     * Region objects read by position, held in a public field so it can be replaced from outside.
     */
    public JSONArray dates;
    private LayoutInflater listContainer;
    private Context context;
    
    public StreetSelectAdapter(JSONArray dates, Context context) {
        this.dates = dates;
        this.context = context;
        this.listContainer = LayoutInflater.from(this.context);
    }
    
    @Override
    public int getCount() {
        return dates != null && dates.length() > 0 ? dates.length() : 1;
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
        if(dates != null && dates.length() >= 1){
            try {
                // getJSONObject throws when the item is not an object, and the catch then skips
                // filling the row.
                JSONObject object = dates.getJSONObject(position);
                ViewHolder holder;
                // A recycled empty-tip view has no holder, so a row is inflated in its place.
                if (convertView == null || convertView.getTag() == null) {
                    holder = new ViewHolder();
                    convertView = listContainer.inflate(R.layout.layout_region_item, null);
                    holder.tv_region = (TextView) convertView.findViewById(R.id.tv_region);
                    // 设置控件集到convertView
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // An isChoice of 1 picks the xz9 icon. A missing key defaults to 0 and, like any
                // other value, picks xz7.
                if(object.optInt("isChoice", 0) == 1){
                    Drawable nav_up = context.getResources().getDrawable(
                        R.drawable.xz9);
                    // setCompoundDrawables draws with the drawable's current bounds, so they are
                    // set to its minimum size first; otherwise the icon would have no area to draw
                    // in.
                    nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                    holder.tv_region.setCompoundDrawables(nav_up, null, null, null);
                }else{
                    Drawable nav_up = context.getResources().getDrawable(
                        R.drawable.xz7);
                    nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                    holder.tv_region.setCompoundDrawables(nav_up, null, null, null);
                }
                
                // A missing twr_name shows as an empty string through optString.
                holder.tv_region.setText(object.optString("twr_name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // This view is not tagged, which is what the tag check above relies on to rebuild real
            // rows after the empty state.
            convertView = listContainer.inflate(R.layout.layout_list_empty_tip, null);
        }
        return convertView;
    }
    
    public class ViewHolder {
        public TextView tv_region;
    }
}
