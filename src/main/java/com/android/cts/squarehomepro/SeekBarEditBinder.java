/*
 * On each NeedleGaugeView position change, passes the held EditText, the gauge and the new
 * position to CommonUtils.setEditFromPosition.
 */
package com.android.cts.squarehomepro;

import android.widget.EditText;

import com.ss.view.NeedleGaugeView;

public final class SeekBarEditBinder implements NeedleGaugeView.PositionChangeListener {
  public final EditText editText;

  public SeekBarEditBinder(EditText editText) {
    this.editText = editText;
  }

  public final void onPositionChanged(NeedleGaugeView gaugeView, float position) {
    CommonUtils.setEditFromPosition(this.editText, gaugeView, position);
  }
}
