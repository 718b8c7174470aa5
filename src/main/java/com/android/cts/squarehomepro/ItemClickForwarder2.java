/*
 * Forwards each item click from an AdapterView to MultiSelectItemLayout.onItemClick, passing the
 * parent, view, position and id unchanged.
 */
package com.android.cts.squarehomepro;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickForwarder2
implements AdapterView.OnItemClickListener {
  public final MultiSelectItemLayout layout;

  public ItemClickForwarder2(MultiSelectItemLayout layout) {
    this.layout = layout;
  }

  public final void onItemClick(AdapterView parent, View view, int position, long customId) {
    this.layout.onItemClick(parent, view, position, customId);
  }
}
