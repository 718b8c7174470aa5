/*
 * Keeps a key and a TextView ready for a text result. When onResult fires, it passes them with the
 * received string to PagedScrollView.renamePage.
 */
package com.android.cts.squarehomepro;

import android.widget.TextView;

public final class TextLoadCallback implements CommonUtils.TextResultListener {
  public final PagedScrollView textCallback;
  public final TextView textView;
  public final String key;

  public TextLoadCallback(PagedScrollView textCallback, String key, TextView textView) {
    super();
    this.textCallback = textCallback;
    this.key = key;
    this.textView = textView;
  }

  public final void onResult(String code) {
    this.textCallback.renamePage(this.key, this.textView, code);
  }
}
