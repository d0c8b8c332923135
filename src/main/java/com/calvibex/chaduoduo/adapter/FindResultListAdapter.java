/*
 * Binds job postings from jsonArray to list rows, or shows one empty-tip row when the list is null
 * or empty. The caller sets the list and context through the setters; context is needed for
 * inflating and resources before any row is bound. tmId is read from stored preferences once, at
 * construction, and decides both the collected mark and whether collect taps are allowed. Tapping
 * the collect icon flips the icon and the row's JSON, then posts jobCollect. The reply's message
 * is toasted through handler message 2.
 */
package com.calvibex.chaduoduo.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找工作结果列表适配器。行与WorkListAdapter相同，另显示浏览人数viewCount；收藏图标点击后发送jobCollect。
 */
public class FindResultListAdapter extends BaseAdapter {
	/**
	 * Public and read on every getCount and getView call, so replacing it takes effect on the next
	 * bind.
	 */
	public List<JSONObject> jsonArray;
	private Context context;
	/**
	 * null when nobody was logged in at construction. Collect taps then only ask the user to log
	 * in.
	 */
	private String tmId = null;

	public final class ListItemView {
		public TextView tbDesp;// 企业名称
		public ImageView tbIsAuth;// 是否认证
		public TextView tptName;// 职位名称
		public TextView tpiAddDate; // 距今多久
		public TextView tpiSalaryLevel;// 薪水
		public TextView tbName;// 公司名称
		public TextView tpiExperience;// 经验
		public ImageView tpiIsCollected;// 是否是收藏
		public TextView tpiPersons;// 招聘人数
		public TextView viewCount;// 浏览人数
	}

	public FindResultListAdapter() {
		// Read only here, so a login after the adapter is built is not seen by it.
		tmId = XiaoMianAoApplication.getStringValueByName("tmId");
	}

	public void setJsonArray(List<JSONObject> jsonArray) {
		this.jsonArray = jsonArray;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// 没有数据时显示一行空提示
		if (jsonArray != null && jsonArray.size() > 0)
			return jsonArray.size();
		// One row for the empty tip.
		return 1;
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
		ListItemView listItemView = null;
		if (jsonArray != null && jsonArray.size() >= 1) {
			final JSONObject item = jsonArray.get(position);
			// 空提示没有tag，不能复用
			if (convertView == null || convertView.getTag() == null) {
				// Inflated without a parent, and tagged with its holder so later binds can reuse
				// it.
				convertView = LayoutInflater.from(context).inflate(R.layout.layout_find_result_item, null);
				listItemView = new ListItemView();
				listItemView.tbDesp = (TextView) convertView.findViewById(R.id.tbDesp);
				listItemView.tbIsAuth = (ImageView) convertView.findViewById(R.id.tbIsAuth);
				listItemView.tptName = (TextView) convertView.findViewById(R.id.tptName);
				listItemView.tpiAddDate = (TextView) convertView.findViewById(R.id.tpiAddDate);
				listItemView.tpiSalaryLevel = (TextView) convertView.findViewById(R.id.tpiSalaryLevel);
				listItemView.tbName = (TextView) convertView.findViewById(R.id.tbName);
				listItemView.tpiExperience = (TextView) convertView.findViewById(R.id.tpiExperience);
				listItemView.tpiIsCollected = (ImageView) convertView.findViewById(R.id.tpiIsCollected);
				listItemView.tpiPersons = (TextView) convertView.findViewById(R.id.tpiPersons);
				listItemView.viewCount = (TextView) convertView.findViewById(R.id.tv_viewCount);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}
			listItemView.tbDesp.setText(item.optString("tbDesp"));
			listItemView.tptName.setText(item.optString("tptName"));
			listItemView.tpiAddDate.setText(item.optString("tpiAddDate"));
			listItemView.tpiPersons.setText("招聘" + item.optString("tpiPersons") + "人");
			listItemView.tpiExperience.setText(item.optString("tpiExperience"));
			listItemView.tpiSalaryLevel.setText(item.optString("tpiSalaryLevel"));
			listItemView.tbName.setText(item.optString("tbName"));
			// A missing viewCount counts as 0, giving "已有0人浏览".
			listItemView.viewCount.setText("已有" + item.optInt("viewCount", 0) + "人浏览");
			// tbIsAuth equal to 1 shows yzz. Any other value, or none, shows wrz.
			if (item.optInt("tbIsAuth", 0) == 1) {
				listItemView.tbIsAuth.setImageDrawable(context.getResources().getDrawable(R.drawable.yzz));
			} else {
				listItemView.tbIsAuth.setImageDrawable(context.getResources().getDrawable(R.drawable.wrz));
			}
			// 行的tmId等于当前用户时为已收藏：tag 2 已收藏，1 未收藏
			if (item.optString("tmId").equals(tmId)) {
				listItemView.tpiIsCollected.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sc));
				// The integer tag records the icon's current state for the click listener below.
				listItemView.tpiIsCollected.setTag(2);
			} else {
				listItemView.tpiIsCollected.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sc1));
				listItemView.tpiIsCollected.setTag(1);
			}
			// A new listener is set on each bind and captures this row's item, so a recycled view
			// acts on the row it now shows.
			listItemView.tpiIsCollected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tmId == null) {
						ToastUtil.showShort(context, "请登录");
					} else {
						ImageView imageView = (ImageView) v;
						// 行的数据随之更新，滚动后重新绑定时显示同一状态
						if ((Integer) imageView.getTag() == 1) {
							imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sc));
							imageView.setTag(2);
							try {
								// With tmId written into the row, the bind-time check finds it
								// collected. For example, tag 1 → icon sc, tag 2, item.tmId =
								// tmId, and a later bind also shows sc.
								item.put("tmId", tmId);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sc1));
							imageView.setTag(1);
							// Without the key, optString returns an empty string, which never
							// equals the non-null tmId here, so the row binds as not collected.
							item.remove("tmId");
						}
						// The request carries no collect or uncollect flag; the same parameters
						// are sent in both directions.
						RequestParams params = new RequestParams();
						params.put("key", URLConfig.KEY);
						params.put("code", URLConfig.CODE);
						params.put("tmId", tmId);
						params.put("tpiId", item.optString("tpiId"));
						AsyncHttpClientUtil.postJson(URLConfig.getTransPath("jobCollect"), params, handler, 2);
					}
				}
			});
		} else {
			// The empty tip gets no tag and is inflated fresh each time, so the tag check above
			// never reuses it as a data row.
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_list_empty_tip, null);
		}
		return convertView;
	}

	/**
	 * 收藏结果：提示服务器返回的message
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A network failure arrives as AsyncHttpClientUtil's code -1 reply, and its message is
			// toasted the same way.
			if (msg.what == 2) {
				try {
					JSONObject result = new JSONObject(msg.getData().getString("response"));
					ToastUtil.showShort(context, result.optString("message"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
}
