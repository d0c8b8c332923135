/*
 * Shows the jobs a business has published, split into three tabs chosen by a RadioGroup: approved,
 * under review and failed review. Each tab has a request method that posts to the getMyPositionPub
 * endpoint with a type of 1, 2 or 3 and passes the same number as the handler's what code. The
 * handler hands each reply to the matching parser, which builds a fresh adapter for the
 * pull-to-refresh list. The type field records the selected tab and is read by both the handler
 * and the pull-down refresh. init() must run before the first request because it loads bussId from
 * the launching Intent.
 */
package com.calvibex.chaduoduo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.adapter.MyPositionPublishAdapter;
import com.calvibex.chaduoduo.adapter.MyPositionPublishExamineAdapter;
import com.calvibex.chaduoduo.adapter.MyPositionPublishExamineFailAdapter;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我发布的职位
 */
public class MyPositionPublishActivity extends BaseActivity implements View.OnClickListener {
    private ImageView go_back;
    private PullToRefreshListView myPublish_list;
    public MyPositionPublishAdapter adapter;
    public MyPositionPublishExamineAdapter examineAdapter;
    /**
     * Selected tab, 1 to 3; it starts at 1 to match the approved tab that initData requests last.
     */
    private int type = 1;
    public MyPositionPublishExamineFailAdapter failAdapter;
    public RadioGroup main_tab_group;
    /**
     * Business id sent with every request; it stays null until init() reads it from the Intent
     * extras.
     */
    private String bussId;
    /**
     * Static, so these hold whichever instance ran initUI most recently.
     */
    public static Activity activity;
    public static View view;

    /**
     * The what codes 1, 2 and 3 match the last argument of postJson in the three request methods,
     * so each response reaches the parser for its own tab; a reply for a tab no longer selected
     * is dropped.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what != type) return;
            switch (msg.what) {
                case 1:
                    analysisPublish(msg);
                    break;
                case 2:
                    analysisPublishExamine(msg);
                    break;
                case 3:
                    analysisPublishExamineFail(msg);
                    break;
            }
        }

    };

    @Override
    public int getLayout() {
        return R.layout.activity_my_position_publish;
    }

    @Override
    public void initUI() {
        go_back = (ImageView) findViewById(R.id.go_back);
        myPublish_list = (PullToRefreshListView) findViewById(R.id.myPublish_list);
        main_tab_group = (RadioGroup) findViewById(R.id.main_tab_group);
        activity = MyPositionPublishActivity.this;
        view = findViewById(R.id.view);
    }

    @Override
    public void initAction() {
        go_back.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Only pull-down is enabled, so the empty pull-up callback is not used.
        myPublish_list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Must come before getPublishPosition below: init() sets bussId, which every request
        // sends.
        init();
        /**
         * 点击事件监听
         */
        main_tab_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    // The request goes out before type changes, which is harmless here because the
                    // response arrives later, when type already names the tab it is for.
                    case R.id.rb_publish:
                        getPublishPosition();
                        type = 1;
                        break;
                    case R.id.rb_sh:
                        askForExamine();
                        type = 2;
                        break;
                    case R.id.rb_fail:
                        askForExamineFail();
                        type = 3;
                        break;
                }
            }
        });
        getPublishPosition();
    }

    /**
     * 请求未通过审核的我发布的职位
     */
    protected void askForExamineFail() {
        RequestParams params = new RequestParams();
        params.put("key", URLConfig.KEY);
        params.put("code", URLConfig.CODE);
        params.put("bussId", bussId);
        params.put("type", "3");
        // Same endpoint as the other two tabs; only the type parameter and the what code (3)
        // differ, so the reply goes to analysisPublishExamineFail.
        AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getMyPositionPub"), params, handler, 3);

    }


    /**
     * 请求审核中我发布的职位
     */
    protected void askForExamine() {
        RequestParams params = new RequestParams();
        params.put("key", URLConfig.KEY);
        params.put("code", URLConfig.CODE);
        params.put("bussId", bussId);
        params.put("type", "2");
        AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getMyPositionPub"), params, handler, 2);
    }

    /**
     * 请求审核通过的我发布的职位
     */
    private void getPublishPosition() {
        RequestParams params = new RequestParams();
        params.put("key", URLConfig.KEY);
        params.put("code", URLConfig.CODE);
        params.put("bussId", bussId);
        params.put("type", "1");
        AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getMyPositionPub"), params, handler, 1);

    }

    private void init() {
        myPublish_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Re-requests whichever tab is current; a type outside 1 to 3 sends nothing.
                if (type == 1) {
                    getPublishPosition();
                } else if (type == 2) {
                    askForExamine();
                } else if (type == 3) {
                    askForExamineFail();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
        // The launching Intent must carry extras, because getExtras() returns null otherwise and
        // this line throws; a missing bussId key just leaves bussId null.
        bussId = getIntent().getExtras().getString("bussId");

    }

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

    /**
     * 审核通过我发布的职位
     *
     * @param msg
     */
    protected void analysisPublish(Message msg) {
        try {
            // The refresh indicator is stopped before parsing, so it is cleared even when the JSON
            // is malformed and the catch below runs.
            myPublish_list.onRefreshComplete();
            JSONObject jsonObj = new JSONObject(msg.getData().getString("response"));
            // optJSONArray yields null when the reply has no list array, and that null is passed
            // to the adapter as is.
            JSONArray jsonArray = jsonObj.optJSONArray("list");
            // The new adapter replaces whatever tab was shown; it is kept in the public adapter
            // field because onActivityResult signals through its handler.
            adapter = new MyPositionPublishAdapter(jsonArray, this, MyPositionPublishActivity.this);
            myPublish_list.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 审核失败我发布的职位
     *
     * @param msg
     */
    protected void analysisPublishExamineFail(Message msg) {
        try {
            myPublish_list.onRefreshComplete();
            JSONObject jsonObj = new JSONObject(msg.getData().getString("response"));
            JSONArray jsonArray = jsonObj.optJSONArray("list");
            failAdapter = new MyPositionPublishExamineFailAdapter(jsonArray, this, MyPositionPublishActivity.this);
            myPublish_list.setAdapter(failAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 审核中我发布的职位
     *
     * @param msg
     */
    protected void analysisPublishExamine(Message msg) {
        try {
            myPublish_list.onRefreshComplete();
            JSONObject jsonObj = new JSONObject(msg.getData().getString("response"));
            JSONArray jsonArray = jsonObj.optJSONArray("list");
            examineAdapter = new MyPositionPublishExamineAdapter(jsonArray, this, MyPositionPublishActivity.this);
            myPublish_list.setAdapter(examineAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An "OK" result is passed to the approved-tab adapter as an empty message with what code
        // 2. This needs adapter to exist, which happens only after an approved-tab reply has been
        // parsed. It also needs data to carry extras whenever RESULT_OK comes back.
        if (resultCode == RESULT_OK) {
            if ("OK".equals(data.getExtras().getString("result"))) {
                Message msg = new Message();
                msg.what = 2;
                adapter.handler.sendMessage(msg);
            }
        }
    }
}
