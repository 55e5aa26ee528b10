/*
 * Custom view that hands its canvas to each registered DrawListener in the order they were added,
 * so drawers added later paint over earlier ones.
 */
package com.velmebex.livedetect.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

public class OverlayView extends View {
  public final List<DrawListener> drawers = new LinkedList<>();

  public interface DrawListener {
    void paint(Canvas c);
  }

  public OverlayView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public void addDrawer(final DrawListener drawer) {
    drawers.add(drawer);
  }

  @Override
  public synchronized void draw(final Canvas canvas) {
    for (final DrawListener drawer : drawers) {
      drawer.paint(canvas);
    }
  }
}
