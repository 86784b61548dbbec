/*
 * Connects DeviceUpgradeActivity's view fields to the views of its layout, routes clicks from five
 * of those views to the activity's onClick, and undoes both in unbind. The constructor looks up
 * each view by resource id and assigns it to the activity field. Views that take clicks are also
 * stored in the view7f… fields so that unbind can later detach their listeners. unbind clears the
 * activity fields and the listeners, and may be called only once per binding.
 */
package com.galdalor.glasses.ui.upgrade.device;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdalor.glasses.R;

public class DeviceUpgradeActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which sets it to null and uses that to reject a
   * second call.
   */
  private DeviceUpgradeActivity target;

  /**
   * Each of these holds one clickable view, kept only so unbind can call setOnClickListener(null)
   * on it.
   */
  private View view7f0900cd;

  private View view7f09008a;

  private View view7f090088;

  private View view7f090085;

  private View view7f090082;

  /**
   * Uses the window's decor view as the search root, so the activity's content view must already
   * be set; any view in the whole window can be found.
   */
  public DeviceUpgradeActivity_ViewBinding(DeviceUpgradeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public DeviceUpgradeActivity_ViewBinding(final DeviceUpgradeActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException when the id is absent from source, and the
    // quoted text names the field and method in that error.
    view = Utils.findRequiredView(source, R.id.iv_back, "field 'backImg' and method 'onClick'");
    target.backImg = Utils.castView(view, R.id.iv_back, "field 'backImg'", ImageView.class);
    view7f0900cd = view;
    // DebouncingOnClickListener suppresses rapid repeated clicks, so a quick double tap does not
    // invoke onClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // All five listeners call the same onClick, which has to tell the views apart by the
        // clicked view.
        target.onClick(clicked);
      }
    });
    // Views bound through findRequiredViewAsType get no listener, so unbind only needs to null
    // their fields.
    target.upgradeTitleTxt = Utils.findRequiredViewAsType(source, R.id.devuce_upgrade_title, "field 'upgradeTitleTxt'", TextView.class);
    target.deviceVerTxt = Utils.findRequiredViewAsType(source, R.id.device_ver_txt, "field 'deviceVerTxt'", TextView.class);
    target.deviceFindNewverLayout = Utils.findRequiredViewAsType(source, R.id.device_find_newver_layout, "field 'deviceFindNewverLayout'", LinearLayout.class);
    target.deviceProgressTxt = Utils.findRequiredViewAsType(source, R.id.device_progress_txt, "field 'deviceProgressTxt'", TextView.class);
    target.deviceUpgradeingLayout = Utils.findRequiredViewAsType(source, R.id.device_upgradeing_layout, "field 'deviceUpgradeingLayout'", LinearLayout.class);
    target.deviceDownFailLayout = Utils.findRequiredViewAsType(source, R.id.device_down_fail_layout, "field 'deviceDownFailLayout'", LinearLayout.class);
    target.deviceRestoreLayout = Utils.findRequiredViewAsType(source, R.id.device_restore_layout, "field 'deviceRestoreLayout'", LinearLayout.class);
    target.knowDevVerTxt = Utils.findRequiredViewAsType(source, R.id.know_dev_ver_txt, "field 'knowDevVerTxt'", TextView.class);
    target.deviceKnowLayout = Utils.findRequiredViewAsType(source, R.id.device_know_layout, "field 'deviceKnowLayout'", LinearLayout.class);
    target.deviceUpgradeTimeoutLayout = Utils.findRequiredViewAsType(source, R.id.device_upgrade_timeout_layout, "field 'deviceUpgradeTimeoutLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.device_upgrade_btn, "field 'deviceUpgradeBtn' and method 'onClick'");
    target.deviceUpgradeBtn = Utils.castView(view, R.id.device_upgrade_btn, "field 'deviceUpgradeBtn'", Button.class);
    view7f09008a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // This button is bound without a click listener, unlike the other four buttons and the back
    // image.
    target.deviceUpgradeingBtn = Utils.findRequiredViewAsType(source, R.id.device_upgradeing_btn, "field 'deviceUpgradeingBtn'", Button.class);
    view = Utils.findRequiredView(source, R.id.device_retry_btn, "field 'deviceRetryBtn' and method 'onClick'");
    target.deviceRetryBtn = Utils.castView(view, R.id.device_retry_btn, "field 'deviceRetryBtn'", Button.class);
    view7f090088 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.device_restore_btn, "field 'deviceRestoreBtn' and method 'onClick'");
    target.deviceRestoreBtn = Utils.castView(view, R.id.device_restore_btn, "field 'deviceRestoreBtn'", Button.class);
    view7f090085 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.device_know_btn, "field 'deviceKnowBtn' and method 'onClick'");
    target.deviceKnowBtn = Utils.castView(view, R.id.device_know_btn, "field 'deviceKnowBtn'", Button.class);
    view7f090082 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.deviceUpgradeBottomLayout = Utils.findRequiredViewAsType(source, R.id.device_upgrade_bottom_layout, "field 'deviceUpgradeBottomLayout'", FrameLayout.class);
    target.deviceCurTxt = Utils.findRequiredViewAsType(source, R.id.device_cur_ver_txt, "field 'deviceCurTxt'", TextView.class);
    target.loadingLayout = Utils.findRequiredViewAsType(source, R.id.get_web_loading_layout, "field 'loadingLayout'", LinearLayout.class);
    target.deviceRestoreDesText = Utils.findRequiredViewAsType(source, R.id.device_restore_des_text, "field 'deviceRestoreDesText'", TextView.class);
  }

  @Override
  public void unbind() {
    DeviceUpgradeActivity target = this.target;
    // A second unbind call throws here instead of failing later on null views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing each field drops the activity's references to the views once the binding is
    // released.
    target.backImg = null;
    target.upgradeTitleTxt = null;
    target.deviceVerTxt = null;
    target.deviceFindNewverLayout = null;
    target.deviceProgressTxt = null;
    target.deviceUpgradeingLayout = null;
    target.deviceDownFailLayout = null;
    target.deviceRestoreLayout = null;
    target.knowDevVerTxt = null;
    target.deviceKnowLayout = null;
    target.deviceUpgradeTimeoutLayout = null;
    target.deviceUpgradeBtn = null;
    target.deviceUpgradeingBtn = null;
    target.deviceRetryBtn = null;
    target.deviceRestoreBtn = null;
    target.deviceKnowBtn = null;
    target.deviceUpgradeBottomLayout = null;
    target.deviceCurTxt = null;
    target.loadingLayout = null;
    target.deviceRestoreDesText = null;

    // Removing the listeners matters because each anonymous listener captures target, so a view
    // left attached would keep the activity reachable.
    view7f0900cd.setOnClickListener(null);
    view7f0900cd = null;
    view7f09008a.setOnClickListener(null);
    view7f09008a = null;
    view7f090088.setOnClickListener(null);
    view7f090088 = null;
    view7f090085.setOnClickListener(null);
    view7f090085 = null;
    view7f090082.setOnClickListener(null);
    view7f090082 = null;
  }
}
