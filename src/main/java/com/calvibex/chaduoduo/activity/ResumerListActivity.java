/*
 * Lists the resumes received by the signed-in member as a paged pull-to-refresh list, and lets the
 * user clear them all. initData reads the member id, wires up the list and posts a request for
 * page 1. Replies come back to `handler`: message 1 builds a fresh adapter, and message 2 appends
 * rows to the adapter's jsonArray. The fields page, isRequestFinish and isTheLastPage are shared
 * by the refresh callbacks and the reply parsers, and they decide which page is asked for next.
 * Clearing goes through a confirm popup and a separate request whose reply reaches `myHandler`,
 * which empties the adapter on success.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.adapter.ResumerAdapter;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.view.PopupWindowWrap;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumerListActivity extends BaseActivity implements OnClickListener {
    private TextView cleanAll;
    private ImageView go_back;
    private PullToRefreshListView listView;
    /**
     * Holds the list from the latest first-page reply; the adapter is built on it, and later pages
     * are appended through the adapter's jsonArray.
     */
    private JSONArray dates;
    private LinearLayout ll_view;
    private String tmid;
    /**
     * One-based number of the last page requested; pull-down resets it to 1, and each accepted
     * pull-up increments it before asking.
     */
    private int page = 1;
    /**
     * False only while a next-page request is outstanding, so pull-up does not send a second one;
     * it is set back to true when that reply is parsed.
     */
    private boolean isRequestFinish = true;
    /**
     * Set when a next-page reply has no rows; pull-down clears it.
     */
    private boolean isTheLastPage = false;

    private ResumerAdapter adapter;

    /**
     * Receives network replies by message code: 1 for the first-page request and 2 for a next-page
     * request, matching the codes passed to postJson below.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    analysisTheFirstPage(msg);
                    break;
                case 2:
                    analysisTheMorePage(msg);
                    break;
            }
        }

    };

    @Override
    public int getLayout() {
        return R.layout.activity_resume_list;
    }

    @Override
    public void initUI() {
        go_back = (ImageView) findViewById(R.id.go_back);
        listView = (PullToRefreshListView) findViewById(R.id.resumerList);
        cleanAll = (TextView) findViewById(R.id.cleanAll);
        ll_view = (LinearLayout) findViewById(R.id.ll_view);


    }

    @Override
    public void initAction() {
        go_back.setOnClickListener(this);

        cleanAll.setOnClickListener(this);
    }

    @Override
    public void initData() {
        tmid = XiaoMianAoApplication.getStringValueByName("tmId");
        initListView();
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no rows loaded, a tap does nothing.
                if (adapter.jsonArray == null || adapter.jsonArray.length() < 1) ;
                else {
                    // List positions are one ahead of the data, so the first row (position 1)
                    // reads item 0; that item's tpaMemberId is passed on as tmId to the detail
                    // screen.
                    JSONObject object = adapter.jsonArray.optJSONObject(position - 1);
                    Bundle bundle = new Bundle();
                    bundle.putString("tmId", String.valueOf(object.optInt("tpaMemberId")));
                    Intent intent = new Intent(ResumerListActivity.this, ResumerDetailActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        askForPageResumer(tmid, page);
    }

    private void initListView() {

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down starts over from page 1 and allows paging again; the new reply
                // replaces the adapter in analysisTheFirstPage.
                page = 1;
                isTheLastPage = false;
                askForPageResumer(tmid, page);
                // The refresh indicator is closed right away, not when the reply arrives.
                listView.onRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                listView.onRefreshComplete();
                // Paging only advances when the previous request is marked finished, the last
                // page has not been seen and a first page is listed, so `page` grows by exactly
                // one per accepted pull.
                if (isRequestFinish && !isTheLastPage && adapter != null && adapter.jsonArray != null) {
                    page++;
                    isRequestFinish = false;
                    do_askTheMorePage(tmid, page);
                }
                // The toast is chosen from isTheLastPage as it stands at the time of the pull, not
                // from this pull's reply.
                if (!isTheLastPage) {
                    ToastUtil.showShort(ResumerListActivity.this, "正在加载中...");
                } else {
                    ToastUtil.showShort(ResumerListActivity.this, "没有更多数据...");
                }

            }
        });
    }

    // 请求换一页数据
    protected void do_askTheMorePage(String tmid2, int page2) {
        RequestParams params = new RequestParams();
        params.put("key", URLConfig.KEY);
        params.put("code", URLConfig.CODE);
        params.put("tmId", tmid2);
        params.put("page", String.valueOf(page2));
        // 请求换一页数据
        AsyncHttpClientUtil.postJson(URLConfig.getTransPath("receiveResumes"), params, handler, 2);
    }

    // 返回简历
    private void askForPageResumer(String tmid2, int page2) {
        RequestParams params = new RequestParams();
        params.put("key", URLConfig.KEY);
        params.put("code", URLConfig.CODE);
        params.put("tmId", tmid2);
        params.put("page", String.valueOf(page2));

        // Same request as do_askTheMorePage, but the reply arrives as message 1 and replaces the
        // list instead of extending it.
        AsyncHttpClientUtil.postJson(URLConfig.getTransPath("receiveResumes"), params, handler, 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.cleanAll:
                showConfirmPopuwindow();
                break;
        }
    }

    private void analysisTheFirstPage(Message response) {
        try {
            // The reply body arrives in the message data under the key "response".
            JSONObject json = new JSONObject(response.getData().getString("response"));
            dates = json.optJSONArray("list");

            // The clear-all button is hidden when there is nothing to clear; no code here makes it
            // visible again.
            if (dates == null || dates.length() < 1) {
                cleanAll.setVisibility(View.GONE);
            }
            // A new adapter is made on every first-page reply, even an empty one, so adapter is
            // non-null from then on; when "list" is absent, dates is null and the adapter receives
            // null.
            adapter = new ResumerAdapter(dates, ResumerListActivity.this);
            listView.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void analysisTheMorePage(Message response) {
        // The request counts as finished before the body is parsed, so an unparseable body still
        // allows another pull-up.
        isRequestFinish = true;
        try {
            JSONObject json = new JSONObject(response.getData().getString("response"));
            JSONArray array = json.optJSONArray("list");
            // A missing or empty list marks the end; page keeps its incremented value, and no
            // further pull-up request is sent until a pull-down resets the flags.
            if (array == null || array.length() < 1) {
                isTheLastPage = true;
                ToastUtil.showShort(this, "没有更多数据");
            } else {
                for (int i = 0; i < array.length(); i++) {
                    // Rows are appended in order to the adapter's own array, then a single notify
                    // redraws the list.
                    adapter.jsonArray.put(array.opt(i));

                }
                adapter.notifyDataSetChanged();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private PopupWindowWrap popuWindow;

    /**
     * Dims the activity window to 70% opacity and shows a yes/no popup centred on ll_view, sized
     * to 4/5 of the screen width and 1/6 of its height; on a 1080x1920 display that is 864x320
     * pixels.
     */
    public void showConfirmPopuwindow() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.7f;
        getWindow().setAttributes(params);
        View left_menu = getLayoutInflater().inflate(R.layout.layout_confirm, null);
        WindowManager w = getWindowManager();
        int windowWidth = w.getDefaultDisplay().getWidth();
        int windowHeight = w.getDefaultDisplay().getHeight();
        popuWindow = new PopupWindowWrap(this, left_menu, this, myHandler, windowWidth * 4 / 5, windowHeight / 6);
        TextView confirm_tip = (TextView) left_menu.findViewById(R.id.confirm_tip);
        TextView yes = (TextView) left_menu.findViewById(R.id.yes);
        TextView no = (TextView) left_menu.findViewById(R.id.no);
        yes.setOnClickListener(myListener);
        no.setOnClickListener(myListener);
        confirm_tip.setText("确定清空所有简历吗");

        popuWindow.showAtLocation(ll_view, Gravity.CENTER, 0, 0);
    }

    /**
     * Handles the popup's buttons: both close it, and only yes sends the clear-all request.
     */
    private OnClickListener myListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.no:
                    popuWindow.dismiss();
                    break;
                case R.id.yes:
                    popuWindow.dismiss();
                    deleteAllResumers();
                    break;
            }

        }
    };



    /**
     * Separate handler for the clear-all reply, which arrives as message 13; it is also handed to
     * the popup wrapper.
     */
    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 13:
                    analysisDeleteAllResumers(msg);
                    break;
            }
        }

    };

    private void deleteAllResumers() {
        RequestParams params = new RequestParams();
        params.put("code", URLConfig.CODE);
        params.put("key", URLConfig.KEY);
        params.put("tmId", tmid);
        // No resume ids are sent, only the member id; the reply returns on myHandler as message
        // 13.
        AsyncHttpClientUtil.postJson(URLConfig.getTransPath("cleanMyResumer"), params, myHandler, 13);
    }

    // 清空消息 返回数据操作
    protected void analysisDeleteAllResumers(Message msg) {
        try {
            JSONObject json = new JSONObject(msg.getData().getString("response"));
            // Code 100 means success; a missing code reads as 0 and falls through to the failure
            // toast.
            if (json.optInt("code", 0) == 100) {
                ToastUtil.showShort(this, "清空成功");
                // Dropping the adapter's array empties the list and also blocks pull-up paging,
                // whose guard needs a non-null jsonArray, until a pull-down builds a new adapter.
                adapter.jsonArray = null;
                adapter.notifyDataSetChanged();
                cleanAll.setVisibility(View.GONE);
            } else {
                ToastUtil.showShort(this, "删除失败，请稍后重试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
