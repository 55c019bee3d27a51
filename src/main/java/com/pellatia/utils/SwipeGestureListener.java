/*
 * Turns horizontal flings into clicks on the next or previous button: a right-to-left swipe clicks
 * next, and a left-to-right swipe clicks previous.
 */
package com.pellatia.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
   private ImageButton gestureButtonNext;
   private ImageButton gestureButtonPrevious;

   public SwipeGestureListener(ImageButton buttonNext, ImageButton buttonPrevious) {
      super();
      this.gestureButtonNext = buttonNext;
      this.gestureButtonPrevious = buttonPrevious;
   }

   @Override
   public final boolean onDown(MotionEvent e) {
      // Returning true from onDown is required for GestureDetector to go on and report the fling.
      return true;
   }

   @Override
   public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // Only mostly horizontal, fast enough swipes count
      if (!(Math.abs(e1.getY() - e2.getY()) > 200.0F) && !(Math.abs(velocityX) < 100.0F)) {
         // For example, a swipe from x 400 to x 250 moves 150 pixels leftward, which is at least
         // 100, so next is clicked.
         if ((e1.getX() - e2.getX()) >= 100.0F) {
            this.gestureButtonNext.performClick();
         } else if ((e2.getX() - e1.getX()) >= 100.0F) {
            this.gestureButtonPrevious.performClick();
         }
      }

      // Returns false even after a click, so the fling is not reported as consumed.
      return false;
   }

}
