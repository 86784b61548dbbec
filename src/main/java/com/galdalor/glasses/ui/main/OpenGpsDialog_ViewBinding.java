/*
 * Finds confirmBtn and openGpsText in OpenGpsDialog's view tree and routes button clicks to the
 * activity's onClick. unbind clears both fields and removes the listener.
 */
package com.galdalor.glasses.ui.main;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdalor.glasses.R;

public class OpenGpsDialog_ViewBinding implements Unbinder {
  private OpenGpsDialog target;

  private View view2131296545;

  public OpenGpsDialog_ViewBinding(OpenGpsDialog target) {
    // Uses the window's decor view as the lookup root, so it only works after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public OpenGpsDialog_ViewBinding(final OpenGpsDialog target, View view) {
    this.target = target;

    View view2;
    // Throws if the layout lacks open_gps_confirm_btn.
    view2 = Utils.findRequiredView(view, R.id.open_gps_confirm_btn, "field 'confirmBtn' and method 'onClick'");
    target.confirmBtn = Utils.castView(view2, R.id.open_gps_confirm_btn, "field 'confirmBtn'", Button.class);
    view2131296545 = view2;
    // The debouncing listener drops a second tap until the main looper re-enables it, so one tap
    // opens the settings screen only once.
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.openGpsText = Utils.findRequiredViewAsType(view, R.id.open_gps_text, "field 'openGpsText'", TextView.class);
  }

  @Override
  public void unbind() {
    OpenGpsDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first makes a second unbind throw.
    this.target = null;

    target.confirmBtn = null;
    target.openGpsText = null;

    // The listener is removed through the kept view, because confirmBtn was already cleared.
    view2131296545.setOnClickListener(null);
    view2131296545 = null;
  }
}
