/*
 * Relays every focus change of a view to AppDrawerView.invalidateViewEvent, passing the view and
 * whether it gained focus.
 */
package com.android.cts.squarehomepro;

import android.view.View;

public final class FocusChangeForwarder
  implements View.OnFocusChangeListener {
  public final AppDrawerView focusTarget;

  public FocusChangeForwarder(AppDrawerView grp) {
    super();
    focusTarget = grp;
  }

  @Override
  public final void onFocusChange(View v, boolean focused) {
    this.focusTarget.invalidateViewEvent(v, focused);
  }
}
