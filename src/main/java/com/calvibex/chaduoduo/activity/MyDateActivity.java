/*
 * Lets a signed-in member view and edit a personal profile (name, phone, birth date, region, job,
 * work history, avatar) and send it to the server. On start, initData seeds the birth-date picker
 * with today and posts a detail request. The reply reaches handler as message 2, which fills the
 * form and stores the region and job ids. Picker screens started with startActivityForResult
 * report back through onActivityResult, which updates the ids, the expers list and myPhoto
 * according to the request code. Saving validates the form in a fixed order and posts everything,
 * plus one numbered field set per work entry; handler's message 1 closes the screen on success.
 */
package com.calvibex.chaduoduo.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.app.XiaoMianAoApplication;
import com.calvibex.chaduoduo.config.URLConfig;
import com.calvibex.chaduoduo.util.AsyncHttpClientUtil;
import com.calvibex.chaduoduo.util.ImageLoadUtil;
import com.calvibex.chaduoduo.util.StringUtil;
import com.calvibex.chaduoduo.util.ToastUtil;
import com.calvibex.chaduoduo.view.PopupWindowWrap;
import com.calvibex.chaduoduo.view.RoundImageView;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 维护个人资料
 */
public class MyDateActivity extends BaseActivity implements View.OnClickListener {

    private RoundImageView rv_myphoto;
    private EditText et_birthday;
    /**
     * Both only open a picker when tapped; their text is filled from onActivityResult or the
     * detail reply, while the matching ids are kept in the int fields below.
     */
    private EditText et_address, tpiPositionType;//地区  职业class
    private TextView add_experience;
    /**
     * Holds one inflated row per work entry, both those loaded from the server and those added in
     * this session; rows are only ever appended here.
     */
    private LinearLayout experiences;
    private Button bt_save;
    private ImageView go_back;
    private EditText tmTurename, tmTel;

    /**
     * Avatar file uploaded as photo0. It stays null until a gallery pick under 2 MiB or a camera
     * capture sets it, and while null the save request carries no picture.
     */
    private File myPhoto = null;


    /**
     * Picker state with a zero-based month: -1 until initData runs setDate, then today's date,
     * then whatever onDateSet last chose.
     */
    private int mYear = -1, mMonth = -1, mDay = -1;

    //需要提交上去的字段
    private int tpiProvid = -1;
    /**
     * Region and job ids sent on save. -1 means not chosen and blocks submission; a loaded profile
     * or a picker result replaces it. The detail reply is read with optInt, so a missing key
     * becomes 0, which passes the >= 0 checks.
     */
    private int positionId = -1;
    private int tpiRegionid = -1;
    private int tpiCityid = -1;
    /**
     * Used only to parse the birth-date text back into a Date; parsing also accepts the unpadded
     * text onDateSet writes, such as 1990-3-5.
     */
    private SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Shared calendar created at the current time; setDate reads today from it, and setBirthDay
     * later moves it to the parsed birth date.
     */
    private Calendar c = Calendar.getInstance();
    /**
     * Recreated on each avatar tap; onClick dismisses whichever instance was shown last.
     */
    private PopupWindowWrap choicePhotoPop;


    @Override
    public int getLayout() {
        return R.layout.activity_my_date;
    }

    /**
     * Only looks up views from the main layout; the avatar popup rows are not part of it and get
     * their listeners in choiceMyPhoto instead.
     */
    @Override
    public void initUI() {
        go_back = (ImageView) findViewById(R.id.go_back);
        rv_myphoto = (RoundImageView) findViewById(R.id.rv_myphoto);
        et_birthday = (EditText) findViewById(R.id.et_birthday);
        et_address = (EditText) findViewById(R.id.et_address);
        tpiPositionType = (EditText) findViewById(R.id.tpiPositionType);
        add_experience = (TextView) findViewById(R.id.add_experience);
        experiences = (LinearLayout) findViewById(R.id.experiences);
        bt_save = (Button) findViewById(R.id.bt_save);

        tmTurename = (EditText) findViewById(R.id.tmTurename);
        tmTel = (EditText) findViewById(R.id.tmTel);

    }

    @Override
    public void initAction() {
        go_back.setOnClickListener(this);
        rv_myphoto.setOnClickListener(this);
        et_birthday.setOnClickListener(this);
        et_address.setOnClickListener(this);
        tpiPositionType.setOnClickListener(this);
        add_experience.setOnClickListener(this);
        bt_save.setOnClickListener(this);
    }

    /**
     * setDate has to run before any dialog is shown, because onCreateDialog reads mYear, mMonth
     * and mDay; doAtFirst then starts the async load, whose reply arrives later through handler.
     */
    @Override
    public void initData() {
        setDate();
        doAtFirst();
    }

    public void setDate() {
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Dispatches taps from both the main layout and the avatar popup, since both register this
     * activity as listener. Request codes started here (122 camera, 121 gallery) are matched in
     * onActivityResult.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_back:
                finish();
                break;
            case R.id.rv_myphoto:
                choiceMyPhoto();
                break;
            case R.id.et_birthday:
                setBirthDay();
                break;
            case R.id.et_address:
                choiceAddress();
                break;
            case R.id.tpiPositionType:
                choiceJob();
                break;
            case R.id.add_experience:
                addExperience();
                break;
            case R.id.bt_save:
                submitPersonDate();
                break;
            // Each popup action closes the popup right after launching, so choicePhotoPop must be
            // the instance shown by choiceMyPhoto.
            case R.id.tv_take_Photo:
                //启动相机拍照
                Intent camera = new Intent("android.media.action.IMAGE_CAPTURE");
                startActivityForResult(camera, 122);
                choicePhotoPop.dismiss();
                break;
            case R.id.tv_choice_photo:
                //从相册选择照片
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 121);
                choicePhotoPop.dismiss();
                break;
            case R.id.tv_exeit:
                choicePhotoPop.dismiss();
                break;
        }

    }

    /**
     * 初次打开界面需要加载个人信息数据的方法
     */
    private void doAtFirst() {
        // Without a stored tmId no request is sent and the form stays empty.
        if (XiaoMianAoApplication.getStringValueByName("tmId") == null) {
            ToastUtil.showShort(this, "请登录");
        } else {
            RequestParams params = new RequestParams();
            params.put("key", URLConfig.KEY);
            params.put("code", URLConfig.CODE);
            params.put("tmId", XiaoMianAoApplication.getStringValueByName("tmId"));
            // Tag 2 makes handler route the reply to analysisDateDetail.
            AsyncHttpClientUtil.postJson(URLConfig.getTransPath("dateDetail"), params, handler, 2);
        }
    }

    /**
     * 提交用户维护的个人信息
     */
    private void submitPersonDate() {
        String birth = et_birthday.getText().toString();
        String tureName = tmTurename.getText().toString();
        String strTmTel = tmTel.getText().toString();

        // Checks run in this order and stop at the first failure with a single toast, so an empty
        // name together with an empty phone reports only the name. The job check comes last and is
        // inverted: positionId >= 0 sends, anything else shows the job toast.
        if (XiaoMianAoApplication.getStringValueByName("tmId") == null) {
            ToastUtil.showShort(this, "请登录");
        } else if (StringUtil.isEmpty(tureName)) {
            ToastUtil.showShort(this, "请输入真实姓名");
        } else if (StringUtil.isEmpty(birth)) {
            ToastUtil.showShort(this, "请选择出生日期");
        } else if (StringUtil.isEmpty(strTmTel)) {
            ToastUtil.showShort(this, "请输入联系电话");
        } else if (!StringUtil.isMobileNO(strTmTel)) {
            ToastUtil.showShort(this, "请输入正确手机号码");
        } else if (tpiProvid < 0) {
            ToastUtil.showShort(this, "请选择省份");
        } else if (tpiCityid < 0) {
            ToastUtil.showShort(this, "请选择城市");
        } else if (tpiRegionid < 0) {
            ToastUtil.showShort(this, "请选择县区");
        } else if (positionId >= 0) {
            RequestParams params = new RequestParams();
            params.put("key", URLConfig.KEY);
            params.put("code", URLConfig.CODE);
            params.put("tmId", XiaoMianAoApplication.getStringValueByName("tmId"));
            params.put("tmBirth", birth);
            params.put("tmTel", strTmTel);
            params.put("tmWorkId", String.valueOf(positionId));
            params.put("tmTurename", tureName);
            params.put("tpiRegionid", String.valueOf(tpiRegionid));
            params.put("tpiCityid", String.valueOf(tpiCityid));
            params.put("tpiProvid", String.valueOf(tpiProvid));
            //附加工作经历字段，每条经历按序号展开
            params.put("expers", expers);
            // Each entry is flattened into indexed keys, so two entries give startDate0 through
            // positionName0 and startDate1 through positionName1, indexed in the order the entries
            // were added.
            for (int i = 0; i < expers.size(); i++) {
                Map<String, String> itemMap = expers.get(i);
                params.put("startDate" + i, itemMap.get("startDate"));
                params.put("endDate" + i, itemMap.get("endDate"));
                params.put("companyName" + i, itemMap.get("companyName"));
                params.put("positionName" + i, itemMap.get("positionName"));
            }

            // If the file cannot be opened the exception is printed and the request is still sent,
            // just without photo0.
            if (myPhoto != null) {
                try {
                    params.put("photo0", myPhoto);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Tag 1 routes the reply to analysisResponse.
            AsyncHttpClientUtil.postJson(URLConfig.getTransPath("memberModify"), params, handler, 1);
        } else {
            ToastUtil.showShort(this, "请选择做过的工作");
        }
    }

    /**
     * Work entries added through AddExperienceActivity in this session, each a map with startDate,
     * endDate, companyName and positionName; entries loaded from the server are not stored here.
     */
    private List<Map<String, String>> expers = new ArrayList<>();

    /**
     * 点击添加工作经历的方法
     */
    private void addExperience() {
        // Request code 23 is handled in onActivityResult, which appends the entry both to expers
        // and to the experiences layout.
        Intent intent = new Intent(this, AddExperienceActivity.class);
        startActivityForResult(intent, 23);
    }

    /**
     * 点击选择职业的方法
     */
    private void choiceJob() {
        // Job and address pickers share request code 12; onActivityResult tells their results
        // apart by the type extra in the returned data, not by the request code.
        Intent intent = new Intent(this, ItemSelectActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putInt("dateType", 1);
        intent.putExtras(bundle);

        startActivityForResult(intent, 12);

    }

    /**
     * 点击选择地区的方法
     */
    private void choiceAddress() {
        // dateType 4 here, versus 1 in choiceJob, is the only difference between the two requests.
        Intent intent = new Intent(this, ItemSelectActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putInt("dateType", 4);
        intent.putExtras(bundle);

        startActivityForResult(intent, 12);
    }

    /**
     * 点击选择出生日期的方法
     */
    private void setBirthDay() {
        // Starts from now, so an empty or unparsable birth text leaves the calendar at the current
        // date.
        Date dater = new Date();
        // mYear is positive once setDate has run, so the stored text is always tried; an empty
        // field throws ParseException, which is printed and leaves dater at now.
        if (mYear > 0) {
            String date = et_birthday.getText().toString();
            try {
                dater = dateformat.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Only c is moved here; the dialog itself is built from mYear, mMonth and mDay in
        // onCreateDialog.
        c.setTime(dater);
        // Id 1 goes to onCreateDialog on first use; the Activity keeps that managed dialog and
        // shows the same one on later calls.
        showDialog(1);

    }

    /**
     * 点击修改头像的方法
     */
    private void choiceMyPhoto() {
        // Dims the whole window to 60% opacity while the popup is open.
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.alpha = 0.6f;
        getWindow().setAttributes(params);
        View view = getLayoutInflater().inflate(R.layout.layout_picture_select_item, null);
        // Full width and wrapped height, placed at the bottom centre; bt_save only supplies the
        // parent view that showAtLocation requires.
        choicePhotoPop = new PopupWindowWrap(this, view, this, handler, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        choicePhotoPop.showAtLocation(bt_save, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        TextView tv_exeit = (TextView) view.findViewById(R.id.tv_exeit);
        TextView tv_choice_photo = (TextView) view.findViewById(R.id.tv_choice_photo);
        TextView tv_take_Photo = (TextView) view.findViewById(R.id.tv_take_Photo);
        // The three rows reuse this activity's onClick, so their ids must not clash with the main
        // layout ids handled there.
        tv_exeit.setOnClickListener(this);
        tv_choice_photo.setOnClickListener(this);
        tv_take_Photo.setOnClickListener(this);
    }


    /**
     * Runs for every result that carries data, whatever the resultCode, and branches on the
     * request code used when the screen was started.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            ContentResolver resolver = getContentResolver();

            // Resolves the picked content uri to a file path through the DATA column and reads the
            // bitmap for display; the file is accepted only if its size is below the limit.
            if (requestCode == 121) {
                //如果处理的是修改头像，则走下面的代码
                try {
                    Uri originalUri = data.getData(); // 获得图片的uri
                    Bitmap bm = MediaStore.Images.Media.getBitmap(resolver,
                            originalUri); // 得到bitmap图片
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = managedQuery(originalUri, proj, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String path = cursor.getString(column_index);
                    File file = new File(path);
                    FileInputStream fis = new FileInputStream(file);
                    // fc.size() is the file length in bytes, so 2097152 is the first rejected
                    // size: a 1,500,000-byte photo is accepted, while a 3,000,000-byte one only
                    // shows the toast and keeps the previous avatar and myPhoto.
                    FileChannel fc = fis.getChannel();
                    // 2M = 2048*1024
                    if (fc.size() >= 2097152) {
                        ToastUtil.showShort(this, "图片必须要小于2M");
                    } else {
                        rv_myphoto.setImageBitmap(bm);
                        myPhoto = file;
                    }
                } catch (IOException e) {
                    Log.e("error", e.toString());
                }
            } else if (requestCode == 122) {
                //处理照相
                String sdState = Environment.getExternalStorageState();
                // If external storage is not mounted, the captured image is ignored entirely.
                if (sdState.equals(Environment.MEDIA_MOUNTED)) {

                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // The camera intent is started without an output uri, so the picture comes
                        // back as a bitmap under the data extra.
                        Bitmap bitmap = (Bitmap) bundle.get("data");
                        // Every capture writes to the same fixed path under the external storage
                        // root and replaces the previous capture; mkdirs and createNewFile just
                        // return false when the folder or file already exist.
                        String filePathFile = Environment.getExternalStorageDirectory().getPath() + "/12";
                        String filePath = Environment.getExternalStorageDirectory().getPath() + "/12/12.jpg";
                        File file2 = new File(filePath);
                        File file3 = new File(filePathFile);
                        file3.mkdirs();
                        try {
                            file2.createNewFile();
                            FileOutputStream fOut = new FileOutputStream(file2);
                            // The stream is flushed and closed only when compress returns true. On
                            // false, myPhoto still points at the file created above.
                            boolean judge = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            if (judge) {
                                fOut.flush();
                                fOut.close();
                            }
                            File file = new File(filePath);
                            rv_myphoto.setImageBitmap(bitmap);
                            myPhoto = file;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (requestCode == 12) {
                //处理选择地区或职业的结果
                int type = data.getExtras().getInt("type");
                // Type 4 carries province, city and region ids and names; type 1 carries the job
                // name and id. Any other type changes nothing.
                if (type == 4) {
                    //选择地址
                    tpiProvid = data.getExtras().getInt("provinceId");
                    String tpiProvidName = data.getExtras().getString("provinceName");
                    tpiCityid = data.getExtras().getInt("cityId");
                    String tpiCityName = data.getExtras().getString("cityName");
                    tpiRegionid = data.getExtras().getInt("regionId");
                    String tpiRegionName = data.getExtras().getString("regionName");
                    // The three names joined by commas, the same format analysisDateDetail builds
                    // from the server reply.
                    et_address.setText(tpiProvidName + "," + tpiCityName + "," + tpiRegionName);
                } else if (type == 1) {
                    //选择职业
                    tpiPositionType.setText(data.getExtras().getString("positionName"));
                    positionId = data.getExtras().getInt("positionId");
                }
            } else if (requestCode == 23) {
                //添加了经历，处理一下
                String startDate = data.getExtras().getString("et_startTime");
                String endDate = data.getExtras().getString("et_endTime");
                String companyName = data.getExtras().getString("et_companyName");
                String positionName = data.getExtras().getString("et_positionName");

                // The entry is stored for submission and also rendered as a row showing the
                // company and the start-to-end range.
                Map<String, String> item = new HashMap<>();
                item.put("startDate", startDate);
                item.put("endDate", endDate);
                item.put("companyName", companyName);
                item.put("positionName", positionName);
                expers.add(item);

                View view = LayoutInflater.from(this).inflate(R.layout.layout_experience_item, null);
                TextView tv_companyName = (TextView) view.findViewById(R.id.companyName);
                TextView tv_time = (TextView) view.findViewById(R.id.time);
                tv_companyName.setText(companyName);
                tv_time.setText(startDate + "至" + endDate);
                experiences.addView(view);
            }
        }
    }

    /**
     * 监听日期选择完之后的监听器
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                // monthOfYear is zero-based, so it is shifted by one for display but stored
                // unshifted for the next dialog; picking 5 March 1990 gives mMonth 2 and the text
                // 1990-3-5, without zero padding.
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;

                    et_birthday.setText(new StringBuilder().append(mYear)
                            .append("-").append(mMonth + 1).append("-").append(mDay).toString());
                }
            };


    /**
     * Ignores id, because showDialog(1) in setBirthDay is the only dialog requested in this class;
     * the picker opens on mYear, mMonth and mDay as they are when the dialog is first created.
     */
    protected Dialog onCreateDialog(int id) {
        return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
    }

    /**
     * Fills the form from the detail reply. Code 100 means success; any other code shows the
     * failure toast and leaves the form as it was.
     */
    protected void analysisDateDetail(Message msg) {
        try {
            JSONObject response = new JSONObject(msg.getData().getString("response"));
            if (response.optInt("code") == 100) {
                JSONObject member = response.optJSONObject("member");
                String imageUrl = member.optString("tmImage");
                if (imageUrl.contains("http")) {
                    ImageLoadUtil.loadImage(imageUrl, rv_myphoto);
                } else if (!imageUrl.isEmpty()) {
                    // Only a relative image path is rebuilt through URLConfig.getImagePath, with
                    // its first character dropped; an empty tmImage (no picture) loads nothing,
                    // and any value containing "http" is loaded as it stands.
                    ImageLoadUtil.loadImage(URLConfig.getImagePath(imageUrl.substring(1, imageUrl.length())), rv_myphoto);
                }
                // This line builds the same relative path even when imageUrl already contains
                // "http", so it runs for both branches of the check above, but not for an empty one.
                if (!imageUrl.isEmpty()) Log.e("error", URLConfig.getImagePath(imageUrl.substring(1, imageUrl.length())));
                // Ids are read even when the matching names are empty, so a member with no saved
                // region gets 0 for each, which passes the checks in submitPersonDate.
                tpiProvid = member.optInt("tm_provid");
                positionId = member.optInt("tmWorkId");
                tpiRegionid = member.optInt("tm_regionid");
                tpiCityid = member.optInt("tm_cityid");
                // Each field is overwritten only when StringUtil.emptyToNull returns non-null
                // for its value.
                if (StringUtil.emptyToNull(member.optString("tmBirth")) != null) {
                    et_birthday.setText(member.optString("tmBirth"));
                }
                if (StringUtil.emptyToNull(member.optString("tmProvName")) != null) {
                    et_address.setText(member.optString("tmProvName") + "," + member.optString("tmCityName")
                            + "," + member.optString("tmRegionName"));
                }
                if (StringUtil.emptyToNull(member.optString("tmWork")) != null) {
                    tpiPositionType.setText(member.optString("tmWork"));
                }
                if (StringUtil.emptyToNull(member.optString("tmTurename")) != null) {
                    tmTurename.setText(member.optString("tmTurename"));
                }
                if (StringUtil.emptyToNull(member.optString("tmTel")) != null) {
                    tmTel.setText(member.optString("tmTel"));
                }
                // Server entries are only drawn as rows with company and begin-to-end time and are
                // not added to expers, so a later save sends only entries added in this session.
                JSONArray exps = response.optJSONArray("expers");
                for (int i = 0; i < exps.length(); i++) {
                    JSONObject obj = exps.getJSONObject(i);
                    View view = LayoutInflater.from(this).inflate(R.layout.layout_experience_item, null);
                    TextView tv_companyName = (TextView) view.findViewById(R.id.companyName);
                    TextView tv_time = (TextView) view.findViewById(R.id.time);
                    tv_companyName.setText(obj.optString("twe_company_name"));
                    tv_time.setText(obj.optString("twe_begin_time") + "至" + obj.optString("twe_endd_time"));
                    experiences.addView(view);
                }
            } else {
                ToastUtil.showShort(this, "提交失败，请再次尝试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Handles the save reply: code 100 shows a success toast and closes the screen, and any other
     * code keeps the form open so the user can try again.
     */
    protected void analysisResponse(Message msg) {
        // Runs before parsing, so the button is clickable again even when the reply is not valid
        // JSON.
        bt_save.setClickable(true);
        try {
            if (new JSONObject(msg.getData().getString("response")).optInt("code") == 100) {
                ToastUtil.showShort(this, "维护成功");
                finish();
            } else {
                ToastUtil.showShort(this, "提交失败，请再次尝试");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches by message what: 1 is the tag given to the save request, 2 the tag given to the
     * detail load, and any other value is ignored. Both handlers read the reply JSON from the
     * message data under response.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    //维护成功后回执
                    analysisResponse(msg);
                    break;
                case 2:
                    analysisDateDetail(msg);
                    break;
            }
        }
    };

}
