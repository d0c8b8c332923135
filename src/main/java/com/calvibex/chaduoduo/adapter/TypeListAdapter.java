/*
 * Lists the twName of each object in a JSONArray, one TextView row per object. There is no
 * placeholder row, so a null array gives zero rows.
 */
package com.calvibex.chaduoduo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 类型数据列表适配器
 */
public class TypeListAdapter extends BaseAdapter {
    
    private JSONArray objectArray;
    /**
     * Selects the text rule in getView. Only 1 and 2 set any text, and both read twName.
     */
    private int type;
    private Context context;
    private LayoutInflater layoutInflater;
    
    public TypeListAdapter(JSONArray objectArray, Context context, int type) {
        this.objectArray = objectArray;
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.type = type;
    }
    
    @Override
    public int getCount() {
        return objectArray != null ? objectArray.length() : 0;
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
        
        // A new view is inflated only when none is recycled; the text is assigned on every call.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.layout_textview, null);
        }
        // A new holder is built on each call and never stored, so findViewById runs for every
        // bound row.
        ListItemView listItemView = new ListItemView();
        listItemView.typeName = (TextView) convertView.findViewById(R.id.list_text);
        
        try {
            if (type == 1) {
                // getString throws if twName is missing; the catch below leaves the text
                // as it was.
                listItemView.typeName.setText(objectArray.getJSONObject(position).getString("twName"));
            } else if (type == 2) {
                // For any type other than 1 or 2 no text is set, so a recycled view keeps the text
                // it last showed.
                listItemView.typeName.setText(objectArray.getJSONObject(position).getString("twName"));
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return convertView;
    }
    
    public final class ListItemView { // 自定义控件集合
        public TextView typeName;
    }
}
