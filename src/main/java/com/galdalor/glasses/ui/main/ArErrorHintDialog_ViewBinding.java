/*
 * Looks up dialogOkBtn in ArErrorHintDialog's view tree and routes its clicks to the activity's
 * onClick. unbind then undoes both.
 */
package com.galdalor.glasses.ui.main;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galdalor.glasses.R;

public class ArErrorHintDialog_ViewBinding implements Unbinder {
  private ArErrorHintDialog target;

  private View view2131296404;

  public ArErrorHintDialog_ViewBinding(ArErrorHintDialog target) {
    // Uses the window's decor view as the root, so it must run after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public ArErrorHintDialog_ViewBinding(final ArErrorHintDialog target, View view) {
    this.target = target;

    View view2;
    // Throws if the layout has no dialog_ok_btn, rather than leaving the field null.
    view2 = Utils.findRequiredView(view, R.id.dialog_ok_btn, "field 'dialogOkBtn' and method 'onClick'");
    target.dialogOkBtn = Utils.castView(view2, R.id.dialog_ok_btn, "field 'dialogOkBtn'", Button.class);
    // Kept so unbind can still remove the listener after target's field is cleared.
    view2131296404 = view2;
    // The debouncing listener drops repeat clicks until the main looper re-enables it, so a double
    // tap starts the upgrade screen only once.
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    ArErrorHintDialog target = this.target;
    // A second unbind throws because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dialogOkBtn = null;
    view2131296404.setOnClickListener(null);
    view2131296404 = null;
  }
}
