/*
 * Fetches the jobCategory list and flattens it into rows, showing it in a single ListView. Each
 * category is a heading, followed by its position types indented beneath it. The reply arrives as
 * handler message 1, which fills rows and only then attaches the adapter. The click listener and
 * the adapter read the same rows list by position. For example, a list [A with children x, y; B
 * with none] becomes rows [A,null], [A,x], [A,y], [B,null]. Tapping a position type starts
 * FindResultActivity; tapping a heading does nothing.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找工作: the job categories from jobCategory, each followed by its position types. Choosing a
 * position type opens FindResultActivity with "title" (its name), "tptId" (its id) and "json" (its
 * category, with the "children").
 */
public class FindJobActivity extends BaseActivity implements View.OnClickListener {
	private ImageView go_back;
	private ListView jobList;
	// one row per category (child null) and per position type (child set)
	private List<JSONObject[]> rows = new ArrayList<>();

	@Override
	public int getLayout() {
		return R.layout.activity_find_job;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		jobList = (ListView) findViewById(android.R.id.list);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		jobList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Slot 0 of a row is its category and slot 1 the position type, or null for a
				// heading row.
				JSONObject category = rows.get(position)[0];
				JSONObject child = rows.get(position)[1];
				if (child == null) {
					return;
				}
				Intent intent = new Intent(FindJobActivity.this, FindResultActivity.class);
				intent.putExtra("title", child.optString("tptName"));
				intent.putExtra("tptId", child.optString("tptId"));
				// The whole category goes along, so the next screen gets the sibling position
				// types in "children" too.
				intent.putExtra("json", category.toString());
				startActivity(intent);
			}
		});
	}

	@Override
	public void initData() {
		RequestParams params = new RequestParams();
		params.put("key", URLConfig.KEY);
		params.put("code", URLConfig.CODE);
		AsyncHttpClientUtil.postJson(URLConfig.getTransPath("jobCategory"), params, handler, 1);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				try {
					// A failed request yields AsyncHttpClientUtil's code -1 reply, which has no
					// "list". getJSONArray then throws, rows stay empty and no adapter is set.
					JSONArray list = new JSONObject(msg.getData().getString("response")).getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject category = list.getJSONObject(i);
						rows.add(new JSONObject[] { category, null });
						JSONArray children = category.optJSONArray("children");
						// A category with no "children" array adds only its heading row.
						for (int j = 0; children != null && j < children.length(); j++) {
							rows.add(new JSONObject[] { category, children.getJSONObject(j) });
						}
					}
					// Attached only after rows is complete, so getCount sees the full list.
					jobList.setAdapter(adapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Both row kinds share one layout. Text colour and background are set on every
				// bind, because a recycled view may have last shown the other kind.
				convertView = getLayoutInflater().inflate(R.layout.layout_job_select, parent, false);
			}
			TextView name = (TextView) convertView.findViewById(R.id.job_selects);
			JSONObject child = rows.get(position)[1];
			if (child == null) {
				// a category: a green heading
				name.setText(rows.get(position)[0].optString("tptName"));
				name.setTextColor(getResources().getColor(R.color.title_green));
				convertView.setBackgroundColor(getResources().getColor(R.color.graywhite));
			} else {
				// The leading spaces indent position types under their category heading.
				name.setText("    " + child.optString("tptName"));
				name.setTextColor(getResources().getColor(R.color.black_two));
				convertView.setBackgroundColor(getResources().getColor(R.color.white));
			}
			return convertView;
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		default:
			break;
		}
	}
}
