/*
 * Shows a settings screen whose texts and sections depend on which phone vendor FcfrtAppBhUtils
 * reports. It lets the user open battery-optimization, power and auto-start settings. initView
 * picks the vendor layout once. onResume recomputes the back-state buttons each time the screen
 * returns, so the outcome of a settings request made from here shows after the user comes back.
 * Clicks on the four bound views all arrive at onClick.
 */
package com.galdalor.glasses.ui.miraset;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.galdalor.glasses.R;
import com.galdalor.glasses.base.BaseActivity;
import com.galdalor.glasses.utils.StringColorUtil;
import com.galdalor.screenrecorder.util.FcfrtAppBhUtils;
import com.galdalor.screenrecorder.util.PhoneSetUtils;

public class MirrorErrorSetActivity extends BaseActivity
{
	/**
	 * Activity context passed to the FcfrtAppBhUtils and PhoneSetUtils calls in setBackStateView
	 * and onClick.
	 */
	private Context context;

	@BindView(R.id.iv_back)
	ImageView backImg;
	@BindView(R.id.mira_set_back_btn)
	LinearLayout miraSetbackBtn;
	@BindView(R.id.mira_set_dis_back_btn)
	TextView miraSetdisBackBtn;
	@BindView(R.id.mira_set_back_layout)
	LinearLayout miraSetBackLayout;
	@BindView(R.id.mira_battery_title_txt)
	TextView miraBatteryTitleTxt;
	@BindView(R.id.mira_battery_des_txt)
	TextView miraBatteryDesTxt;
	@BindView(R.id.mira_battery_btn)
	LinearLayout miraBatteryBtn;
	@BindView(R.id.mira_huawei_btn)
	LinearLayout miraHuaweiBtn;
	@BindView(R.id.mira_huawei_layout)
	LinearLayout miraHuaweiLayout;
	@BindView(R.id.mira_battery_details_txt)
	TextView miraBatteryDetailsTxt;
	@BindView(R.id.mira_huawei_details_txt)
	TextView miraHuaweiDetailsTxt;

	/**
	 * Label from R.string.app_name, set in initView and passed to startToPowerSetting when the
	 * battery button is clicked.
	 */
	private String appName;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		context=this;
		super.onCreate(savedInstanceState);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.activity_mira_err_set;
	}

	@Override
	public void initView()
	{
		new StringColorUtil(this);
		appName=getString(R.string.app_name);
		// Defaults come first: both detail texts and the Huawei section are hidden and the
		// back-setting section is shown. The vendor branches below only override these, so a
		// device matching none of them keeps this state.
		miraBatteryDetailsTxt.setVisibility(View.GONE);
		miraHuaweiDetailsTxt.setVisibility(View.GONE);
		miraHuaweiLayout.setVisibility(View.GONE);
		miraSetBackLayout.setVisibility(View.VISIBLE);
		if(FcfrtAppBhUtils.isXiaomi())
		{
			miraBatteryTitleTxt.setText(getString(R.string.mira_xiaomi_title));
			miraBatteryDesTxt.setText(getString(R.string.mira_err_desic_1));
		}
		else if(FcfrtAppBhUtils.isHuawei())
		{
			// On Huawei the Huawei section takes the place of the back-setting section.
			miraHuaweiLayout.setVisibility(View.VISIBLE);
			miraSetBackLayout.setVisibility(View.GONE);
			miraBatteryTitleTxt.setText(getString(R.string.mira_huawei_title));
			miraBatteryDesTxt.setText(getString(R.string.mira_err_desic_2));
			miraHuaweiDetailsTxt.setVisibility(View.GONE);
			miraHuaweiDetailsTxt.setText(getString(R.string.mira_set_details_huawei_txt));
		}
		else if(FcfrtAppBhUtils.isVIVO())
		{
			miraBatteryDetailsTxt.setVisibility(View.VISIBLE);
			miraBatteryDetailsTxt.setText(getString(R.string.mira_set_details_vivo_txt));
		}
		else if(FcfrtAppBhUtils.isOPPO())
		{
			miraBatteryDetailsTxt.setVisibility(View.VISIBLE);
			miraBatteryDetailsTxt.setText(getString(R.string.mira_set_details_oppo_txt));
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setBackStateView();
	}

	/**
	 * Shows the disabled label when isIgnoringBatteryOptimizations is true and the clickable
	 * button otherwise, so exactly one of the two is visible after each call.
	 */
	private void setBackStateView()
	{
		if(FcfrtAppBhUtils.isIgnoringBatteryOptimizations(context))
		{
			miraSetdisBackBtn.setVisibility(View.VISIBLE);
			miraSetbackBtn.setVisibility(View.GONE);
		}
		else
		{
			miraSetdisBackBtn.setVisibility(View.GONE);
			miraSetbackBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Dispatches by view id; the listeners that call this method are attached in
	 * MirrorErrorSetActivity_ViewBinding.
	 */
	@OnClick({R.id.iv_back, R.id.mira_set_back_btn,R.id.mira_battery_btn,R.id.mira_huawei_btn})
	public void onClick(View view) {
		switch (view.getId())
		{
			case R.id.iv_back:
				finish();
				break;
			case R.id.mira_set_back_btn:
				FcfrtAppBhUtils.requestIgnoreBatteryOptimizations(context);
				break;
			case R.id.mira_battery_btn:
				FcfrtAppBhUtils.startToPowerSetting(context,appName);
				break;
			case R.id.mira_huawei_btn:
				PhoneSetUtils.startToAutoStartSetting(context);
				break;
		}
	}
}
