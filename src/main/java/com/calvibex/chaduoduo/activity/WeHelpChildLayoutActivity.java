/*
 * Shows a two-kind listing screen in a pull-to-refresh grid, with filter popups and paging. The
 * kind comes from the launching intent: 3 selects SecondHandActivity rows with type/price filters,
 * and 5 selects FurnishActivity rows with type/publish-time filters. Every list request goes
 * through AsyncHttpClientUtil.postJson with a message code. The reply comes back on a Handler,
 * which routes it to a first-page parser that rebuilds the adapter or a more-page parser that
 * appends to it. The fields type, page, the filter strings and the two paging flags are shared by
 * the request builders, the parsers and the popup listeners. Every filter choice restarts paging
 * from page 1.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.adapter.TypeListAdapter;
import com.calvibex.chaduoduo.adapter.WeHelpGridItemAdapter;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.view.PopupWindowWrap;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the getLayout, initUI, initAction and initData hooks. It is also the click listener
 * for the back arrow and the two menu labels.
 */
public class WeHelpChildLayoutActivity extends BaseActivity implements View.OnClickListener {
    private ImageView go_back;
    private TextView title;
    private TextView tv_location;
    private TextView tv_position;
    private PullToRefreshGridView gv_grid;
    private LinearLayout layout_conter;
    private PopupWindowWrap typeSelectWindow;
    private PopupWindowWrap fbTimeWindow;
    private PopupWindowWrap fbPriceWindow;

    /**
     * View id of the menu label whose popup was opened last, or -1 when none; setMenuTextView
     * compares the tapped id against it to toggle.
     */
    private int selectItem = -1;// 选择的菜单类型

    /**
     * Listing kind read from the intent. Only 3 and 5 get labels, filters and category requests;
     * any other value sends just type, page, key and code.
     */
    private int type = 0;
    /**
     * Page number last requested: do_askTheFirstPage resets it to 1 and each pull-up load raises
     * it by one.
     */
    private int page = 1;
    private WeHelpGridItemAdapter adapter;
    /**
     * Cleared when a more-page request is sent and set again when its reply is parsed, so at most
     * one more-page request is pending at a time.
     */
    private boolean isRequestFinish = true;//是否请求完成
    /**
     * Set when a more-page reply has an empty list. It blocks further pull-up requests until
     * do_askTheFirstPage clears it.
     */
    private boolean isTheLastPage=false;
    /**
     * Rows of the first page; this list is handed to WeHelpGridItemAdapter and indexed by grid
     * position in the item click listener.
     */
    private List<JSONObject> allJSONarray = new ArrayList<JSONObject>();

    /**
     * Category lists for type 5 and type 3, null until their replies parse; popup rows read each
     * entry's "twId".
     */
    private JSONArray goodTypeArray = null;
    private JSONArray handleTypeArray = null;

    /**
     * Filter values sent as leftParameter and rightParameter, null until picked in a popup.
     * jjptPublishTime takes codes 1-5 and estjPrice takes 1-6.
     */
    private String jjptType = null;//家居配套类型
    private String jjptPublishTime = null;//家居配套发布日期
    private String estjType = null;//二手推荐类型
    private String estjPrice = null;//二手推荐价格

    /**
     * Each postJson call that passes this handler also passes a message code, and the reply text
     * arrives under bundle key "response". Code 1 goes to the first-page parser and code 2 to the
     * more-page parser.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://获取第一次进入的数据
                    analysisFirstPageResponse(msg.getData().getString("response"));
                    break;
                case 2://获取更多页的数据
                    analysisTheMorePageResponse(msg.getData().getString("response"));
                    break;
            }
        }
    };

    @Override
    public int getLayout() {
        return R.layout.activity_wehelpchild_layout;
    }

    @Override
    public void initUI() {
        go_back = (ImageView) findViewById(R.id.go_back);
        title = (TextView) findViewById(R.id.title);
        tv_location = (TextView) findViewById(R.id.tv_location);
        tv_position = (TextView) findViewById(R.id.tv_position);
        gv_grid = (PullToRefreshGridView) findViewById(R.id.gv_grid);
    }

    @Override
    public void initAction() {
        go_back.setOnClickListener(this);
        tv_location.setOnClickListener(this);
        tv_position.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // getDateAtStart must run first because it sets type, which the category choice below and
        // the grid listeners read; it also sends the first page request.
        getDateAtStart();
        if (type == 5) {
            getGoods_category();//获得商品的分类
        } else if (type == 3) {//获取二手货的分类
            getHandleGoods_category();
        }
        initGridView();
    }

    private void initGridView() {
        // Pull-down reloads from page 1 with the current filters; pull-up appends the next page.
        gv_grid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                do_askTheFirstPage();//获取第一页数据
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {//上拉刷新请求更多数据
                do_askTheMorePage();
            }
        });
        gv_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps while no rows are loaded.
                if (allJSONarray != null && allJSONarray.size() >= 1) {
                    JSONObject jsonObject = allJSONarray.get(position);
                    Intent intent = null;
                    Bundle bundle = new Bundle();
                    // The two kinds use different id fields: thsId opens SecondHandActivity for
                    // type 3, and thfId opens FurnishActivity otherwise. Both pass the id and the
                    // type as strings and record a visit before the new screen starts.
                    if (type == 3) {//二手货的界面
                        try {
                            intent = new Intent(WeHelpChildLayoutActivity.this, SecondHandActivity.class);
                            bundle.putString("id", jsonObject.getString("thsId"));//传递条目ID
                            bundle.putString("type", String.valueOf(type));
                            intent.putExtras(bundle);
                            addHelpVisitor(jsonObject.getString("thsId"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        intent = new Intent(WeHelpChildLayoutActivity.this, FurnishActivity.class);
                        try {
                            bundle.putString("id", jsonObject.getString("thfId"));//传递条目ID
                            bundle.putString("type", String.valueOf(type));
                            intent.putExtras(bundle);
                            addHelpVisitor(jsonObject.getString("thfId"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * @param: 访问列表第一页
     * @return: void
     */
    private void do_askTheFirstPage() {
        // Because page and the last-page flag reset here, any filter change or pull-down restarts
        // paging. For example, after pages 1 to 3 were loaded, the next pull-up asks for page 2
        // again.
        page = 1;
        isTheLastPage=false;
        final RequestParams params = new RequestParams();
        params.put("type", String.valueOf(type));//类型  3：二手商品  5：家具配套
        params.put("page", String.valueOf(page));//页数
        params.put("key", URLConfig.KEY);
        params.put("code", URLConfig.CODE);
        // The current filter values travel with the request, so the reloaded first page reflects
        // the latest popup choices.
        if (type == 5) {//家居配套数据
            params.put("leftParameter", jjptType);//家居配套的类型
            params.put("rightParameter", jjptPublishTime);//发布时间     1：当天；2：最近一周；3：10天之内；4：本月；5：最近三个月
        } else if (type == 3) {//二手货推荐
            params.put("leftParameter", estjType);//二手货类型
            params.put("rightParameter", estjPrice);//价格区间     1-6
        }
        // Code 1 routes the reply to analysisFirstPageResponse through handler.
        AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getHelpList"), params, handler, 1);
    }

    /**
     * @param: 解析第一页的返回结果
     * @return: void
     */
    private void analysisFirstPageResponse(String response) {
        // The list is emptied before parsing, so a response without a "list" array leaves the grid
        // data empty instead of showing the old rows. The pull-down spinner is stopped before
        // parsing too, so a failed response does not leave it running.
        allJSONarray.clear();
        gv_grid.onRefreshComplete();
        try {
            JSONObject object = new JSONObject(response);
            JSONArray array = object.getJSONArray("list");
            for (int i = 0; i < array.length(); i++) {
                allJSONarray.add(array.getJSONObject(i));
            }
            // A new adapter is built for every first-page reply. do_askTheMorePage treats a
            // non-null adapter as proof that a first page exists.
            adapter = new WeHelpGridItemAdapter(allJSONarray, this, type);
            gv_grid.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 增加访问记录
     */
    private void addHelpVisitor(String id) {
        // Sends the current type and page plus the tapped row's id as tid.
        final RequestParams params = new RequestParams();
        params.put("type", String.valueOf(type));//类型  3：二手商品推荐  5：家具配套推荐
        params.put("page", String.valueOf(page));//页数
        params.put("key", URLConfig.KEY);
        params.put("code", URLConfig.CODE);
        // For types 3 and 5 these branches put the same "type" string already set above.
        if (type == 3) {
            params.put("type", String.valueOf(3));//类型  3：二手商品推荐  5：家具配套推荐
        } else if (type == 5) {
            params.put("type", String.valueOf(5));//类型  3：二手商品推荐  5：家具配套推荐
        }
        params.put("tid", id);//ID
        // The reply comes back with code 23, which has no case in handler, so it is not parsed.
        AsyncHttpClientUtil.postJson(URLConfig.getTransPath("addHelpVisitor"), params, handler, 23);
    }

    /**
     * @param: 访问更多页面
     * @return: void
     */
    private void do_askTheMorePage() {
        // With no first page shown there is nothing to add to, so the first page is asked for.
        if (adapter == null) {
            do_askTheFirstPage();
            return;
        }
        // After an empty more-page reply, pull-ups only stop the spinner and show a toast; no
        // request is sent.
        if (isTheLastPage){
            gv_grid.onRefreshComplete();
            ToastUtil.showShort(this,"已经是最后一页");
            return;
        }
        // A pull-up while a more-page request is pending sends nothing more. The spinner then
        // stops when the pending reply is parsed.
        if (isRequestFinish) {
            isRequestFinish = false;
            // Example: after the first page, page is 1. The first pull-up sends page 2 and the
            // next one sends page 3.
            page++;
            ToastUtil.showShort(this, "正在加载数据...");
            final RequestParams params = new RequestParams();
            params.put("type", String.valueOf(type));//类型  3：二手商品  5：家具配套
            params.put("page", String.valueOf(page));//页数
            params.put("key", URLConfig.KEY);
            params.put("code", URLConfig.CODE);
            if (type == 5) {//家居配套数据
                params.put("leftParameter", jjptType);//家居配套的类型
                params.put("rightParameter", jjptPublishTime);//发布时间     1：当天；2：最近一周；3：10天之内；4：本月；5：最近三个月
            } else if (type == 3) {//二手货数据
                params.put("leftParameter", estjType);//二手货类型
                params.put("rightParameter", estjPrice);//价格区间     1-6
            }
            // Code 2 routes the reply to analysisTheMorePageResponse.
            AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getHelpList"), params, handler, 2);
        }
    }

    /**
     * @param: 解析更多页的数据
     * @return: void
     */
    private void analysisTheMorePageResponse(String response) {
        // The flag and the spinner are reset before parsing, so a malformed reply still lets the
        // next pull-up go out.
        isRequestFinish = true;
        gv_grid.onRefreshComplete();
        try {
            JSONObject object = new JSONObject(response);
            JSONArray array = object.getJSONArray("list");

            // An empty list marks the last page. page keeps the value just asked for, and later
            // pull-ups do not raise it while the flag is set.
            if (array.length() != 0) {
                for (int i = 0; i < array.length(); i++) {
                    // Rows are appended through the adapter's own jsonArray, then the grid is
                    // notified to redraw.
                    adapter.jsonArray.add(array.getJSONObject(i));
                }
                adapter.notifyDataSetChanged();
            } else {
                ToastUtil.showShort(this, "没有更多数据");
                isTheLastPage=true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.tv_location:
                // Both labels are greyed before the tapped one is handled, so at most one label
                // ends up green.
                rebackTextView();
                setMenuTextView(tv_location, v.getId());
                break;
            case R.id.tv_position:
                rebackTextView();
                setMenuTextView(tv_position, v.getId());
                break;
        }
    }

    public void getDateAtStart() {
        // Bundle.getInt returns 0 when "type" is absent. In that case no labels change and no
        // first page is requested.
        type = getIntent().getExtras().getInt("type");
        if (type == 3) {
            title.setText("二手推荐");
            tv_location.setText("类型");
            tv_position.setText("价格");
        } else if (type == 5) {
            title.setText("家具配套");
            tv_location.setText("类型");
            tv_position.setText("发布时间");
        }
        if (type > 0) {
            do_askTheFirstPage();//获取第一页数据
        }
    }

    // 设置菜单显示的内容和样式
    public void setMenuTextView(TextView textView, int id) {
        // Toggle example: on the first tap on tv_location, selectItem is -1, so the label turns
        // green and its popup opens. On the second tap, rebackTextView has already greyed it,
        // selectItem matches and resets to -1, and no popup opens. A third tap opens it again.
        if (selectItem != id) {
            textView.setTextColor(getResources().getColor(R.color.title_green));
            Drawable drawable = getResources().getDrawable(R.drawable.xl_green_ico);
            // setCompoundDrawables uses the drawable's current bounds, so they are set to its
            // intrinsic minimum size first or the arrow icon would not show.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            textView.setCompoundDrawables(null, null, drawable, null);

            selectItem = id;

            // 执行相应的方法
            if (selectItem == R.id.tv_location) {
                if (type == 5) {
                    fbFurnishType();//选择家居配套类型
                } else if (type == 3) {
                    fbSelectType();//选择二手货类型
                }
            }
            if (selectItem == R.id.tv_position) {
                if (type == 5) {
                    fbSelectTime();//筛选配套的时间
                } else if (type == 3) {
                    fbSelectPrice();//筛选二手货的价格区间
                }
            }
        } else {
            selectItem = -1;
        }

    }

    // 恢复默认文字显示效果
    public void rebackTextView() {
        // Called from onClick before a label is highlighted and from popupWHandler on code 16.
        tv_location.setTextColor(getResources().getColor(R.color.gray));
        tv_position.setTextColor(getResources().getColor(R.color.gray));
        Drawable drawable = getResources().getDrawable(R.drawable.xl_gray_ico);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_location.setCompoundDrawables(null, null, drawable, null);
        tv_position.setCompoundDrawables(null, null, drawable, null);
    }

    // 弹出家居配套类型选择界面
    public void fbFurnishType() {
        // If the category reply has not parsed yet, nothing opens, though the label has already
        // turned green.
        if (goodTypeArray != null) {
            // Dims the activity window to 60% alpha while the popup is shown.
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.alpha = 0.6f;
            getWindow().setAttributes(params);
            View menu = getLayoutInflater().inflate(R.layout.layout_typelist_select, null);
            ListView typeList = (ListView) menu.findViewById(R.id.typeList);
            // The popup is as wide as the label and drops 15 px below it. popupWHandler is handed
            // to the wrapper along with the menu view.
            typeSelectWindow = new PopupWindowWrap(this, menu, this, popupWHandler, tv_location.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
            typeSelectWindow.showAsDropDown(tv_location, 0, 15);

            TypeListAdapter adapter = new TypeListAdapter(goodTypeArray, this, 1);
            typeList.setAdapter(adapter);
            typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position indexes goodTypeArray directly, and that entry's twId
                    // becomes leftParameter. The list reloads from page 1 before the popup is
                    // dismissed.
                    jjptType = goodTypeArray.optJSONObject(position).optString("twId");
                    do_askTheFirstPage();//重新获取数据

                    typeSelectWindow.dismiss();
                }
            });
        }
    }

    // 弹出发布时间选择界面
    public void fbSelectTime() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.6f;
        getWindow().setAttributes(params);
        View menu = getLayoutInflater().inflate(R.layout.layout_fb_time_select, null);

        View fb_today = menu.findViewById(R.id.fb_today);
        View fb_ten_today = menu.findViewById(R.id.fb_ten_today);
        View fb_week = menu.findViewById(R.id.fb_week);
        View fb_month = menu.findViewById(R.id.fb_month);
        View fb_three_month = menu.findViewById(R.id.fb_three_month);
        // All five time views share allListener, which maps each view id to a publish-time code.
        fb_today.setOnClickListener(allListener);
        fb_ten_today.setOnClickListener(allListener);
        fb_week.setOnClickListener(allListener);
        fb_month.setOnClickListener(allListener);
        fb_three_month.setOnClickListener(allListener);

        fbTimeWindow = new PopupWindowWrap(this, menu, this, popupWHandler, tv_position.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
        fbTimeWindow.showAsDropDown(tv_position, 0, 15);
    }

    // 弹出二手货类型选择界面
    public void fbSelectType() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.6f;
        getWindow().setAttributes(params);
        View menu = getLayoutInflater().inflate(R.layout.layout_typelist_select, null);
        ListView typeList = (ListView) menu.findViewById(R.id.typeList);
        typeSelectWindow = new PopupWindowWrap(this, menu, this, popupWHandler, tv_location.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
        typeSelectWindow.showAsDropDown(tv_location, 0, 15);

        // Rows come from handleTypeArray as stored by analysisHandlerResponse; a pick sets
        // estjType from the entry's twId.
        TypeListAdapter adapter = new TypeListAdapter(handleTypeArray, this, 1);
        typeList.setAdapter(adapter);
        typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                estjType = handleTypeArray.optJSONObject(position).optString("twId");
                do_askTheFirstPage();//重新获取数据

                typeSelectWindow.dismiss();
            }
        });
    }

    // 弹出价格区间选择界面
    public void fbSelectPrice() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.6f;
        getWindow().setAttributes(params);
        View menu = getLayoutInflater().inflate(R.layout.layout_fb_price_select, null);
        View tv_price_one = menu.findViewById(R.id.tv_price_one);
        View tv_price_two = menu.findViewById(R.id.tv_price_two);
        View tv_price_three = menu.findViewById(R.id.tv_price_three);
        View tv_price_four = menu.findViewById(R.id.tv_price_four);
        View tv_price_five = menu.findViewById(R.id.tv_price_five);
        View tv_price_six = menu.findViewById(R.id.tv_price_six);
        // All six price views share allListener, which passes 1 to 6 to choicePrice in order one
        // through six.
        tv_price_one.setOnClickListener(allListener);
        tv_price_two.setOnClickListener(allListener);
        tv_price_three.setOnClickListener(allListener);
        tv_price_four.setOnClickListener(allListener);
        tv_price_five.setOnClickListener(allListener);
        tv_price_six.setOnClickListener(allListener);

        fbPriceWindow = new PopupWindowWrap(this, menu, this, popupWHandler, tv_position.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
        fbPriceWindow.showAsDropDown(tv_position, 0, 15);

    }

    private View.OnClickListener allListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Price ids go through choicePrice, while time ids set jjptPublishTime directly. The
            // codes follow the id, not the binding order in fbSelectTime: today 1, week 2, ten
            // days 3, month 4, three months 5.
            switch (v.getId()) {
                case R.id.tv_price_one://价格1
                    choicePrice(1);
                    break;
                case R.id.tv_price_two://价格2
                    choicePrice(2);
                    break;
                case R.id.tv_price_three://价格3
                    choicePrice(3);
                    break;
                case R.id.tv_price_four://价格4
                    choicePrice(4);
                    break;
                case R.id.tv_price_five://价格5
                    choicePrice(5);
                    break;
                case R.id.tv_price_six://价格6
                    choicePrice(6);
                    break;

                case R.id.fb_today://当天
                    jjptPublishTime = String.valueOf(1);
                    do_askTheFirstPage();//重新获取数据

                    // The reload is sent before the time popup is dismissed; the same order holds
                    // in each time case.
                    fbTimeWindow.dismiss();
                    break;

                case R.id.fb_week://一周内
                    jjptPublishTime = String.valueOf(2);
                    do_askTheFirstPage();//重新获取数据

                    fbTimeWindow.dismiss();
                    break;
                case R.id.fb_ten_today://10天内
                    jjptPublishTime = String.valueOf(3);
                    do_askTheFirstPage();//重新获取数据

                    fbTimeWindow.dismiss();
                    break;
                case R.id.fb_month://一个月内
                    jjptPublishTime = String.valueOf(4);
                    do_askTheFirstPage();//重新获取数据

                    fbTimeWindow.dismiss();
                    break;
                case R.id.fb_three_month://三个月内
                    jjptPublishTime = String.valueOf(5);
                    do_askTheFirstPage();//重新获取数据

                    fbTimeWindow.dismiss();
                    break;
            }
        }
    };

    /**
     * This handler is separate from handler, so codes 1 and 2 here mean category replies rather
     * than list pages.
     */
    private Handler popupWHandler = new Handler() {// 处理分类结果及PopupWindow 关闭时的操作
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1://获取家居配套的分类
                    analysisFurnishTypeResponse(msg.getData().getString("response"));
                    break;
                case 2://获取二手货的推荐的分类
                    analysisHandlerResponse(msg.getData().getString("response"));
                    break;
                // Code 16 restores both labels to grey; selectItem is left as it was.
                case 16://PopupWindow 关闭
                    rebackTextView();
                    break;
            }

        }
    };

    /**
     * Asks for category list 1. Its reply comes back with code 1 and fills goodTypeArray, which
     * feeds the type-5 type popup.
     */
    private void getGoods_category() {
        final RequestParams params = new RequestParams();
        params.put("key", URLConfig.KEY);
        params.put("code", URLConfig.CODE);
        params.put("type", String.valueOf(1));
        AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getGoods_category"), params, popupWHandler, 1);
    }

    /**
     * Asks for category list 2. Its reply comes back with code 2 and fills handleTypeArray, which
     * feeds the type-3 type popup.
     */
    private void getHandleGoods_category() {
        final RequestParams params = new RequestParams();
        params.put("key", URLConfig.KEY);
        params.put("code", URLConfig.CODE);
        params.put("type", String.valueOf(2));
        AsyncHttpClientUtil.postJson(URLConfig.getTransPath("getGoods_category"), params, popupWHandler, 2);
    }

    /**
     * @param: 选择产品的价格区间
     * @return: void
     */
    private void choicePrice(int type) {
        // The parameter shadows the field type, so only estjPrice changes. For example,
        // choicePrice(4) makes the reload send rightParameter "4".
        estjPrice = String.valueOf(type);
        do_askTheFirstPage();//重新获取数据
        fbPriceWindow.dismiss();
    }

    /**
     * @param: 解析家居配套分类的结果
     * @return: void
     */
    private void analysisFurnishTypeResponse(String response) {
        // Logs the whole reply at error level. If parsing fails, goodTypeArray keeps its previous
        // value, which is null on first load.
        Log.e("返回类型的结果", response);
        try {
            JSONObject object = new JSONObject(response);
            goodTypeArray = object.getJSONArray("list");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param: 解析二手推荐分类的结果
     * @return: void
     */
    private void analysisHandlerResponse(String response) {
        // Same handling for the type-3 categories: if parsing fails, handleTypeArray keeps its
        // previous value.
        Log.e("返回类型的结果", response);
        try {
            JSONObject object = new JSONObject(response);
            handleTypeArray = object.getJSONArray("list");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
