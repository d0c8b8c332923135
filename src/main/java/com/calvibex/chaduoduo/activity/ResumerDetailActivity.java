/*
 * Shows one résumé: initData reads "tmId" from the launching Intent, posts it to resumeDetail, and
 * analysisResumerDetail fills the name, birth date, address, phone, work text, avatar and one
 * inflated row per work experience. The phone number kept from that reply is what the call button
 * hands to the dialer, so tapping it before the reply arrives shows a "no phone number" toast.
 */
package com.calvibex.chaduoduo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ImageLoadUtil;
import com.calvibex.chaduoduo.util.StringUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.util.URLImageParser;
import com.calvibex.chaduoduo.view.RoundImageView;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumerDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView go_back;
    private TextView bt_yjbh;
    private TextView tmTurename;
    private TextView tmBirth;
    private TextView address;
    private TextView tmTel;
    private TextView tmWork;
    private LinearLayout experiences;
    private RoundImageView userIcon;
    private URLImageParser imgGetter;
    private SimpleDateFormat sdf;
    private String phoneNum;

    public ResumerDetailActivity() {
        // The pattern ends in a space, so every formatted date carries a trailing space.
        sdf = new SimpleDateFormat("yyyy-MM-dd ");
    }

    @Override
    public int getLayout() {
        return R.layout.activity_resumer_detail;
    }

    @Override
    public void initUI() {
        go_back = (ImageView) findViewById(R.id.go_back);
        tmTurename = (TextView) findViewById(R.id.tmTurename);
        tmBirth = (TextView) findViewById(R.id.tmBirth);
        address = (TextView) findViewById(R.id.address);
        tmTel = (TextView) findViewById(R.id.tmTel);
        tmWork = (TextView) findViewById(R.id.tmWork);
        experiences = (LinearLayout) findViewById(R.id.experiences);
        bt_yjbh = (TextView) findViewById(R.id.bt_yjbh);
        userIcon = (RoundImageView) findViewById(R.id.userIcon);
    }

    @Override
    public void initAction() {
        go_back.setOnClickListener(this);
        bt_yjbh.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // The call label is set before the request goes out, so it shows while data loads.
        setImage();
        //net data
        String tmId = getIntent().getExtras().getString("tmId");
        RequestParams params = new RequestParams();
        params.put("key", URLConfig.KEY);
        params.put("code", URLConfig.CODE);
        params.put("tmId", tmId);
        // The detail reply comes back as what 1 and is handled by analysisResumerDetail.
        AsyncHttpClientUtil.postJson(URLConfig.getTransPath("resumeDetail"), params, handler, 1);


    }
    private void setImage(){
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tel);
        ImageSpan imgSpan = new ImageSpan(this, bitmap);
        // The first of the three leading spaces is replaced by the phone icon through the span
        // over index 0 to 1.
        SpannableString spanString = new SpannableString("   拨打电话");
        spanString.setSpan(imgSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bt_yjbh.setText(spanString);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.bt_yjbh:
                do_yjbh(phoneNum);
                break;
        }
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 1:
                    analysisResumerDetail(msg);
                    break;
            }
        }

    };
    /**
     * 解析简历详情数据
     *
     * @param response
     */
    protected void analysisResumerDetail(Message response) {
        try {
            JSONObject json = new JSONObject(response.getData().getString("response"));
            // The reply must contain a member object; optJSONObject returns null otherwise and the
            // next line throws, which the JSONException catch does not handle.
            JSONObject member = json.optJSONObject("member");
            tmTurename.setText(member.optString("tmTurename"));
            // tmBirth is read from the top-level object, not from member, as epoch milliseconds;
            // if it is missing, optLong gives 0 and the epoch date is shown in the device's time
            // zone.
            tmBirth.setText(sdf.format(new Date(json.optLong("tmBirth"))));
            address.setText(member.optString("tmCityName") + member.optString("tmRegionName"));
            tmTel.setText(member.optString("tmTel"));
            tmWork.setText(member.optString("tmWork"));
            // Saved for do_yjbh, so the call button dials the number that is displayed.
            phoneNum = member.optString("tmTel");
            String url = member.optString("tmImage");
            // optString gives the text "null" for a JSON null, so that value skips image loading.
            if (url != null && !"null".equals(url)) {
                // A value containing "http" is used as a full URL; otherwise only the first entry
                // from splitImageUrls is turned into an image path.
                if (url.contains("http")) {
                    ImageLoadUtil.loadImageB(url, userIcon);//完全路径
                } else {
                    Log.e("头像", url);
                    ImageLoadUtil.loadImageB(URLConfig.getImagePath(StringUtil.splitImageUrls(url)[0]), userIcon);
                }
            }
            // The key is spelled "exprience" in the reply; if it is absent or empty, no experience
            // rows are added.
            JSONArray exp = json.optJSONArray("exprience");
            if (exp!=null&&exp.length()>0) {
            for ( int i = 0; i < exp.length(); i++) {
               JSONObject experience = exp.optJSONObject(i);
               // Each row is inflated without a parent and added to experiences, showing the
               // company and a "begin 至 end" range.
               View childView = LayoutInflater.from(this).inflate(R.layout.layout_experience_item,null);
                TextView companyName = (TextView) childView.findViewById(R.id.companyName);
                TextView time = (TextView) childView.findViewById(R.id.time);
                companyName.setText(experience.optString("tweCompanyName"));
                time.setText(experience.optString("tweBeginTime") + " 至 " + experience.optString("tweEnddTime"));
               experiences.addView(childView);
            }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * 拨打电话
     */
    private void do_yjbh(String phone) {
        // phone is still null until the detail has been loaded
        String s = phone == null ? "" : phone.trim();
        // Rejects empty text and any text that is a suffix of "null", which covers the literal
        // "null" that optString gives for a JSON null.
        if (s != null && !s.equals("") && !"null".endsWith(s)) {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + s));
            startActivity(intent);
        } else {
            ToastUtil.showShort(this, "没有手机号信息");
        }
    }
}
