/*
 * Fills MainActivity's view fields from its layout and routes clicks on four views to
 * MainActivity.onClick, which must tell them apart by view id. Every other looked-up view is only
 * assigned to its field. unbind clears every field and removes the four listeners. It must run
 * only after the layout has been set, and only once.
 */
package com.galdalor.glasses.ui.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdalor.glasses.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * These four fields hold the clickable views so unbind can detach their listeners:
   * view2131296493 is setLayout, view2131296486 is acbUpgradeLayout, view2131296491 is
   * arUpgradeLayout and view2131296481 is mianLogoView.
   */
  private View view2131296493;

  private View view2131296486;

  private View view2131296491;

  private View view2131296481;

  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the lookup root, so setContentView has to have run first.
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(final MainActivity target, View view) {
    this.target = target;

    View view2;
    // Each findRequiredViewAsType call throws if the id is absent or the view has a different
    // type, so a layout change fails here instead of leaving a null field.
    target.blueStateImg = Utils.findRequiredViewAsType(view, R.id.main_blue_state_img, "field 'blueStateImg'", ImageView.class);
    target.deviceStateImg = Utils.findRequiredViewAsType(view, R.id.main_device_state_img, "field 'deviceStateImg'", ImageView.class);
    target.deviceStateTxt = Utils.findRequiredViewAsType(view, R.id.main_device_state_txt, "field 'deviceStateTxt'", TextView.class);
    target.deviceConnectHintTxt = Utils.findRequiredViewAsType(view, R.id.main_device_connect_hint_txt, "field 'deviceConnectHintTxt'", TextView.class);
    // A field that also has a click handler is found first, then cast and stored, so that the same
    // view gets both the field and the listener.
    view2 = Utils.findRequiredView(view, R.id.mian_set_layout, "field 'setLayout' and method 'onClick'");
    target.setLayout = Utils.castView(view2, R.id.mian_set_layout, "field 'setLayout'", RelativeLayout.class);
    view2131296493 = view2;
    // All four listeners call the same target.onClick; the debouncing listener ignores repeat taps
    // until the main looper re-enables it.
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view2 = Utils.findRequiredView(view, R.id.mian_acb_upgrade_layout, "field 'acbUpgradeLayout' and method 'onClick'");
    target.acbUpgradeLayout = Utils.castView(view2, R.id.mian_acb_upgrade_layout, "field 'acbUpgradeLayout'", RelativeLayout.class);
    view2131296486 = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.acbNewVerLayout = Utils.findRequiredViewAsType(view, R.id.mian_acb_newver_layout, "field 'acbNewVerLayout'", LinearLayout.class);
    target.acbVerTxt = Utils.findRequiredViewAsType(view, R.id.mian_acb_ver_txt, "field 'acbVerTxt'", TextView.class);
    view2 = Utils.findRequiredView(view, R.id.mian_ar_upgrade_layout, "field 'arUpgradeLayout' and method 'onClick'");
    target.arUpgradeLayout = Utils.castView(view2, R.id.mian_ar_upgrade_layout, "field 'arUpgradeLayout'", RelativeLayout.class);
    view2131296491 = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.arNewVerLayout = Utils.findRequiredViewAsType(view, R.id.mian_ar_newver_layout, "field 'arNewVerLayout'", LinearLayout.class);
    target.arVerTxt = Utils.findRequiredViewAsType(view, R.id.mian_ar_ver_txt, "field 'arVerTxt'", TextView.class);
    target.mainAcbRedImg = Utils.findRequiredViewAsType(view, R.id.main_acb_red_img, "field 'mainAcbRedImg'", ImageView.class);
    target.mianArRedImg = Utils.findRequiredViewAsType(view, R.id.mian_ar_red_img, "field 'mianArRedImg'", ImageView.class);
    // Stored as a plain View with no cast, so any view type under this id is accepted.
    view2 = Utils.findRequiredView(view, R.id.main_logo_view, "field 'mianLogoView' and method 'onClick'");
    target.mianLogoView = view2;
    view2131296481 = view2;
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.acbDescTxt = Utils.findRequiredViewAsType(view, R.id.mian_acb_desc_text, "field 'acbDescTxt'", TextView.class);
    target.arDescTxt = Utils.findRequiredViewAsType(view, R.id.mian_ar_desc_text, "field 'arDescTxt'", TextView.class);
    target.appVerTxt = Utils.findRequiredViewAsType(view, R.id.main_app_ver_txt, "field 'appVerTxt'", TextView.class);
  }

  /**
   * Nulls target before anything else, so a repeat call throws instead of clearing twice.
   */
  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields keeps MainActivity from reaching views after unbind.
    target.blueStateImg = null;
    target.deviceStateImg = null;
    target.deviceStateTxt = null;
    target.deviceConnectHintTxt = null;
    target.setLayout = null;
    target.acbUpgradeLayout = null;
    target.acbNewVerLayout = null;
    target.acbVerTxt = null;
    target.arUpgradeLayout = null;
    target.arNewVerLayout = null;
    target.arVerTxt = null;
    target.mainAcbRedImg = null;
    target.mianArRedImg = null;
    target.mianLogoView = null;
    target.acbDescTxt = null;
    target.arDescTxt = null;
    target.appVerTxt = null;

    // Listeners are removed through the kept views because target's fields are already null at
    // this point.
    view2131296493.setOnClickListener(null);
    view2131296493 = null;
    view2131296486.setOnClickListener(null);
    view2131296486 = null;
    view2131296491.setOnClickListener(null);
    view2131296491 = null;
    view2131296481.setOnClickListener(null);
    view2131296481 = null;
  }
}
