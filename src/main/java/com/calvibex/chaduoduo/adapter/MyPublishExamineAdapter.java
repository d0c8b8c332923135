/*
 * Lists entries under review as read-only rows of title and date, and shows a single placeholder
 * row with a publish button when the array is null or empty.
 */
package com.calvibex.chaduoduo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.activity.PublishMenuActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPublishExamineAdapter extends BaseAdapter {

	public JSONArray array;
	public Context context;
	public LayoutInflater inflater;
	public Activity activity;
	public int pType = 1;

	public MyPublishExamineAdapter(JSONArray array, Context context, Activity activity) {
		this.array = array;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.activity = activity;
	}

	@Override
	public int getCount() {

		// Returns 1 for a null or empty array so that the placeholder row is drawn.
		return array != null && array.length() > 0 ? array.length() : 1;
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
		// object is read before the empty check but is used only in the non-empty branch.
		JSONObject object = array != null ? array.optJSONObject(position) : null;
		if (array == null || array.length() < 1) {
			convertView = inflater.inflate(R.layout.layout_publish_empty_view, null);
			Button bt_publish = (Button) convertView.findViewById(R.id.bt_gopublish);
			bt_publish.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Closes the activity; when pType is 2 it also opens the publish menu.
					activity.finish();
					if (pType==2) {
						Intent intent = new Intent(activity,PublishMenuActivity.class);
						activity.startActivity(intent);
					}
				}
			});
		} else {
			HolderView holder = null;
			// This adapter reuses recycled rows because it only inflates one item layout. A
			// recycled placeholder view carries no tag, so it is inflated afresh as well.
			if (convertView == null || convertView.getTag() == null) {
				holder = new HolderView();
				convertView = inflater.inflate(R.layout.layout_pulish_examine_item, null);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			} else {
				holder = (HolderView) convertView.getTag();
			}

			holder.tv_title.setText(object.optString("thName"));
			holder.tv_date.setText(object.optString("thAddDate"));

			// The tag is set on every call so that a freshly inflated row can be recognised and
			// reused on a later call.
			convertView.setTag(holder);
		}
		return convertView;
	}

	public final class HolderView {
		public TextView tv_title;
		public TextView tv_date;
	}
}
