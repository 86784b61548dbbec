/*
 * Connects MirrorErrorSetActivity's annotated fields to views in its layout and routes clicks on
 * four of them to its onClick. The constructor looks up each id in the source view, casts it to
 * the field's type and stores it on the target. For clickable views it also keeps its own
 * reference, so unbind can detach the listener after the target's fields are cleared. unbind
 * reverses all of this and may run only once.
 */
package com.galdalor.glasses.ui.miraset;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdalor.glasses.R;

public class MirrorErrorSetActivity_ViewBinding implements Unbinder {
  private MirrorErrorSetActivity target;

  /**
   * Kept apart from the target's fields because unbind nulls those fields before it removes the
   * listeners.
   */
  private View viewBackImg;

  private View viewMiraSetbackBtn;

  private View viewMiraBatteryBtn;

  private View viewMiraHuaweiBtn;

  public MirrorErrorSetActivity_ViewBinding(MirrorErrorSetActivity target) {
    // Uses the window's decor view as the search root, so the content view must already be set or
    // every required lookup fails.
    this(target, target.getWindow().getDecorView());
  }

  public MirrorErrorSetActivity_ViewBinding(MirrorErrorSetActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent from the source, and the quoted text names the
    // field and method in that error.
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'backImg' and method 'onClick'");
    target.backImg = Utils.castView(view, R.id.iv_back, "field 'backImg'", ImageView.class);
    viewBackImg = view;
    // The debouncing listener drops a repeat click that arrives before the previous one has been
    // handled, then forwards the clicked view to the activity's onClick, whose id picks the
    // action.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.mira_set_back_btn, "field 'miraSetbackBtn' and method 'onClick'");
    target.miraSetbackBtn = Utils.castView(view, R.id.mira_set_back_btn, "field 'miraSetbackBtn'", LinearLayout.class);
    viewMiraSetbackBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // Views with no click handler are looked up and cast in a single step.
    target.miraSetdisBackBtn = Utils.findRequiredViewAsType(source, R.id.mira_set_dis_back_btn, "field 'miraSetdisBackBtn'", TextView.class);
    target.miraSetBackLayout = Utils.findRequiredViewAsType(source, R.id.mira_set_back_layout, "field 'miraSetBackLayout'", LinearLayout.class);
    target.miraBatteryTitleTxt = Utils.findRequiredViewAsType(source, R.id.mira_battery_title_txt, "field 'miraBatteryTitleTxt'", TextView.class);
    target.miraBatteryDesTxt = Utils.findRequiredViewAsType(source, R.id.mira_battery_des_txt, "field 'miraBatteryDesTxt'", TextView.class);
    view = Utils.findRequiredView(source, R.id.mira_battery_btn, "field 'miraBatteryBtn' and method 'onClick'");
    target.miraBatteryBtn = Utils.castView(view, R.id.mira_battery_btn, "field 'miraBatteryBtn'", LinearLayout.class);
    viewMiraBatteryBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.mira_huawei_btn, "field 'miraHuaweiBtn' and method 'onClick'");
    target.miraHuaweiBtn = Utils.castView(view, R.id.mira_huawei_btn, "field 'miraHuaweiBtn'", LinearLayout.class);
    viewMiraHuaweiBtn = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.miraHuaweiLayout = Utils.findRequiredViewAsType(source, R.id.mira_huawei_layout, "field 'miraHuaweiLayout'", LinearLayout.class);
    target.miraBatteryDetailsTxt = Utils.findRequiredViewAsType(source, R.id.mira_battery_details_txt, "field 'miraBatteryDetailsTxt'", TextView.class);
    target.miraHuaweiDetailsTxt = Utils.findRequiredViewAsType(source, R.id.mira_huawei_details_txt, "field 'miraHuaweiDetailsTxt'", TextView.class);
  }

  @Override
  public void unbind() {
    MirrorErrorSetActivity target = this.target;
    // A second unbind throws instead of doing nothing, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backImg = null;
    target.miraSetbackBtn = null;
    target.miraSetdisBackBtn = null;
    target.miraSetBackLayout = null;
    target.miraBatteryTitleTxt = null;
    target.miraBatteryDesTxt = null;
    target.miraBatteryBtn = null;
    target.miraHuaweiBtn = null;
    target.miraHuaweiLayout = null;
    target.miraBatteryDetailsTxt = null;
    target.miraHuaweiDetailsTxt = null;

    // Removing the listeners stops clicks on views that outlive the binding from reaching the
    // activity.
    viewBackImg.setOnClickListener(null);
    viewBackImg = null;
    viewMiraSetbackBtn.setOnClickListener(null);
    viewMiraSetbackBtn = null;
    viewMiraBatteryBtn.setOnClickListener(null);
    viewMiraBatteryBtn = null;
    viewMiraHuaweiBtn.setOnClickListener(null);
    viewMiraHuaweiBtn = null;
  }
}
