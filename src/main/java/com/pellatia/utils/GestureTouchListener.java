/*
 * Forwards every touch event on a view to the owner's gesture detector and returns the detector's
 * answer as whether the event was consumed.
 */
package com.pellatia.utils;

import android.view.MotionEvent;
import android.view.View;

final class GestureTouchListener implements View.OnTouchListener {   
   private TouchGestureHandler owner;
   
   GestureTouchListener(TouchGestureHandler owner) {
      super();
      this.owner = owner;
   }

   @Override
   public final boolean onTouch(View view, MotionEvent event) {
      return this.owner.gestureDetector.onTouchEvent(event);
   }
}
