/*
 * Collects one work-experience entry and returns it to the caller. Tapping a date field records
 * which field is being edited in dateType, seeds the shared calendar from that field's text and
 * shows a date picker. The picker's listener writes the chosen date into the field that dateType
 * names. tv_save checks the four fields and, once all are filled, finishes with result code 23 and
 * a bundle keyed by the field names.
 */
package com.calvibex.chaduoduo.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvibex.chaduoduo.R;
import com.calvibex.chaduoduo.util.StringUtil;
import com.calvibex.chaduoduo.util.ToastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddExperienceActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText et_companyName;
	private EditText et_positionName;
	private EditText et_endTime;
	private EditText et_startTime;
	private TextView tv_save;
	private ImageView go_back;
	private SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");

	private Calendar c = Calendar.getInstance();
	/**
	 * These stay -1 until initData calls setDate, which fills them from the calendar; the picker
	 * dialog is built from these three values.
	 */
	private int mYear = -1;
	private int mMonth = -1;
	private int mDay = -1;
	/**
	 * A value of 1 means the start field is being edited; any other value sends the picked date to
	 * the end field.
	 */
	private int dateType;

	@Override
	public int getLayout() {
		return R.layout.activity_add_experience;
	}

	@Override
	public void initUI() {
		go_back = (ImageView) findViewById(R.id.go_back);
		et_endTime = (EditText) findViewById(R.id.et_endTime);
		et_startTime = (EditText) findViewById(R.id.et_startTime);
		et_positionName = (EditText) findViewById(R.id.et_positionName);
		et_companyName = (EditText) findViewById(R.id.et_companyName);
		tv_save = (TextView) findViewById(R.id.tv_save);
	}

	@Override
	public void initAction() {
		go_back.setOnClickListener(this);
		et_startTime.setOnClickListener(this);
		et_endTime.setOnClickListener(this);
		tv_save.setOnClickListener(this);
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			// monthOfYear is zero-based, so it is written plus one and the picker's first month
			// shows as 1.
			mDay = dayOfMonth;
			if (dateType == 1) {
				et_startTime.setText(new StringBuilder().append(mYear)
						.append("-").append((mMonth + 1)).append("-")
						.append(mDay));
			}else {
				et_endTime.setText(new StringBuilder().append(mYear)
						.append("-").append((mMonth + 1)).append("-")
						.append(mDay));
			}
		}
	};

	@Override
	public void initData() {
		setDate();
	}

	public void setDate() {
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.go_back:
			finish();
			break;
		case R.id.tv_save:
			saveExperience();
			break;
		case R.id.et_startTime:
			choiceStartTime();
			break;
		case R.id.et_endTime:
			choiceEndTime();
			break;
		}
	}


	private void saveExperience() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The fields are checked in the order start, end, company, position; only the first empty
		// one is reported, and nothing is returned until all pass.
		if (StringUtil.isEmpty(et_startTime.getText().toString())) {
			ToastUtil.showShort(this, "请选择开始时间");
		}else if(StringUtil.isEmpty(et_endTime.getText().toString())){
			ToastUtil.showShort(this, "请选择结束时间");
		}else if (StringUtil.isEmpty(et_companyName.getText().toString())) {
			ToastUtil.showShort(this, "请输入公司名称");
		}else if (StringUtil.isEmpty(et_positionName.getText().toString())) {
			ToastUtil.showShort(this, "请输入职位名称");
		}else {
			// Values are trimmed before they are stored, while the emptiness checks above run on
			// the untrimmed text.
			bundle.putString("et_positionName", et_positionName.getText().toString().trim());
			bundle.putString("et_companyName", et_companyName.getText().toString().trim());
			bundle.putString("et_startTime", et_startTime.getText().toString().trim());
			bundle.putString("et_endTime", et_endTime.getText().toString().trim());
			intent.putExtras(bundle);
			setResult(23, intent);
			finish();
		}
		
		
		
	}
	
	
	private void choiceStartTime() {
		dateType = 1;
		Date dater = new Date();
		// Once setDate has run, the field's text is parsed; an empty or unparsable field throws
		// ParseException, which is caught and leaves dater at the current time.
		if (mYear > 0) {
			String date = et_startTime.getText().toString();
			try {
				dater = dateformat.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Only the calendar changes here; mYear, mMonth and mDay keep their values.
		c.setTime(dater);
		showDialog(1);
	}

	private void choiceEndTime() {
		dateType = 2;
		Date dater = new Date();
		if (mYear > 0) {
			String date = et_endTime.getText().toString();
			try {
				dater = dateformat.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		c.setTime(dater);
		showDialog(dateType);
	}
	
	

	/**
	 * Activity.showDialog calls this only the first time for each id (1 for start, 2 for end) and
	 * reuses that dialog afterwards.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
				mDay);
	}

}
