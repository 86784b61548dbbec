/*
 * Compound title bar that inflates include_title_bar into itself and looks up its child views.
 * When it is hosted directly by an Activity, it shows that activity's manifest label as the title
 * and finishes the activity when the back area is tapped.
 */
package com.galdalor.glasses.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdalor.glasses.R;

public class TitleBarView extends RelativeLayout {

	public FrameLayout fl_back;
	public TextView tv_title;
	public TextView tv_back_text;
	public ImageView iv_back;
	public TitleBarView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.include_title_bar, this);

		fl_back = (FrameLayout) this.findViewById(R.id.fl_back);
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		// The back text view is looked up under the id iv_back_text and starts hidden; callers
		// reach it through getBackTextView to show it.
		tv_back_text = (TextView) this.findViewById(R.id.iv_back_text);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_back_text.setVisibility(GONE);
		// Only an Activity context gets the label and back behaviour; for any other context this
		// constructor sets no title text and attaches no click listener to the back area.
		if(context instanceof Activity){
			Activity activity=(Activity) context;
			tv_title.setText(getLabel(activity));
            fl_back.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                	((Activity) context).finish();
                }
            });
		}
	}
	/**
	 * Returns the string of the activity's own label resource, or an empty string when the package
	 * manager is null, the component lookup throws NameNotFoundException, or the activity declares
	 * no label resource (labelRes is 0).
	 */
	private String getLabel(Activity activity) {
		PackageManager manager = activity.getPackageManager();
		if (manager != null) {
			try {
				ActivityInfo info = manager.getActivityInfo(
						activity.getComponentName(),
						131072);
				if (info.labelRes != 0) {
					return activity.getString(info.labelRes);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	public FrameLayout getBackView(){
		return fl_back;
	}
	
    public TextView getTitleView() {
        return tv_title;
    }

    public TextView getBackTextView(){
        return tv_back_text;
    }
	

	
}
