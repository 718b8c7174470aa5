/*
 * Interface for a node in a view tree. It covers lifecycle callbacks (attach, show, hide, resume,
 * detach, destroy), access to its view and leaf child views by index, per-frame drawing with a
 * time value, and queries for focus, visibility, emptiness and animation.
 */
package com.android.cts.squarehomepro;

import android.graphics.Canvas;
import android.view.View;

public interface PageViewNode {

  void onAttach();

  View getChildView(int index);

  void onDetach();

  void onShow();

  void onHide();

  void onDestroy();

  void onResume();

  int getLeafViewCount();

  View getView();

  boolean hasFocusableContent();

  boolean drawFrame(Canvas canvas, long time);

  void invalidate();

  void setEnabledState(boolean value);

  boolean isVisibleNode();

  boolean isEmpty();

  boolean isAnimating();
}
