/*
 * Activity that shows one message, passed in the intent under KEY_HINT_MSG, and closes when its
 * confirm button is pressed; opening it also records that first use is over.
 */
package com.galdalor.screenrecorder.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdalor.screenrecorder.R;
import com.galdalor.screenrecorder.ctrl.MirrorPreferenceHelper;

public class PublicHintDialog extends Activity {
	private Context context;
	TextView hintMsgTxt;
	Button confirmBtn;
	public final static String KEY_HINT_MSG = "hint_msg";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so outside taps never close it; only the button finishes
		// the activity.
		setFinishOnTouchOutside(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_show_msg);
		context = this;
		MirrorPreferenceHelper.setIsFirstUse(false);
		hintMsgTxt = findViewById(R.id.dialog_hint_txt);
		confirmBtn = findViewById(R.id.dialog_confirm_btn);
		String msg = getIntent().getStringExtra(KEY_HINT_MSG);
		// Appending an empty string turns a missing extra into the text "null" instead of passing
		// null to setText.
		hintMsgTxt.setText( msg + "");
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}
}
