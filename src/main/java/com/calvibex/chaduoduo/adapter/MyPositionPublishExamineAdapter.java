/*
 * Shows a list of publish records from a JSON array, with each row showing the record's thName and
 * thAddDate. When the array is null or empty, the list has one item instead: an empty view whose
 * button finishes the host activity and opens PositionPublishActivity. Record rows reuse their
 * child views through a HolderView kept in the row's tag.
 */
package com.calvibex.chaduoduo.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.activity.PositionPublishActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPositionPublishExamineAdapter extends BaseAdapter {
	public Context context;
	public LayoutInflater inflater;
	public JSONArray array;
	public Activity activity;

	public MyPositionPublishExamineAdapter(JSONArray array, Context context, Activity activity) {
		this.array = array;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.activity = activity;

	}

	@Override
	public int getCount() {
		// A null or empty array still counts as one item, so the empty view has a slot: 3 records
		// give 3, none give 1.
		return (array != null && array.length() > 0) ? array.length():1 ;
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
		// object stays null for a null array, but it is only read in the branch that requires at
		// least one record.
		JSONObject object = array != null ? array.optJSONObject(position) : null;

		View view = null;
		if (array != null && array.length() >= 1) {
			HolderView holder = null;
			// A recycled empty tip carries no holder, so a row is inflated in its place.
			if (convertView == null || convertView.getTag() == null) {
				holder = new HolderView();

				convertView = inflater.inflate(R.layout.layout_pulish_examine_item, null);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			} else {
				// The holder comes from the tag that is set after every bind of a row.
				holder = (HolderView) convertView.getTag();
			}

			holder.tv_title.setText(object.optString("thName"));
			holder.tv_date.setText(object.optString("thAddDate"));
			// The tag is set after binding, so a recycled record row is recognised and skips
			// inflation next time.
			convertView.setTag(holder);
			view = convertView;
		}else {
			// The empty view is inflated anew on each call and gets no tag, which is what sends a
			// recycled one through inflation above.
			view = inflater.inflate(R.layout.layout_publish_empty_view, null);
			Button bt_publish = (Button) view.findViewById(R.id.bt_gopublish);
			bt_publish.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The current activity is finished before the publish screen starts, so it is
					// not left underneath it.
					activity.finish();
					Intent intent = new Intent(activity, PositionPublishActivity.class);
					activity.startActivity(intent);
				}
			});
		}
		return view;
	}

	public final class HolderView {

		public TextView tv_title, tv_date;

	}

}
