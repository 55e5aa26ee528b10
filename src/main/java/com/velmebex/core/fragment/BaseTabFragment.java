/*
 * Tab fragment base that ignores double-clicks and touch dispatch unless subclasses override them.
 */
package com.velmebex.core.fragment;

import android.view.MotionEvent;

public abstract class BaseTabFragment extends BaseContentFragment implements TabDoubleClickListener {

  public static final String TITLE_KEY = "title";

  public BaseTabFragment () {
    getClass().getCanonicalName();
  }

  @Override
  public void onTabDoubleClick () {

  }

  /**
   * Returns false, reporting the touch as not consumed, unless a subclass overrides it.
   */
  public boolean dispatchTouchEvent (MotionEvent ev) {
    return false;
  }
}
