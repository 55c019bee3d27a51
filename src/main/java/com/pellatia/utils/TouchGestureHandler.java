/*
 * Wires swipe handling onto a view. It builds a SwipeGestureListener for the two buttons, wraps it
 * in a GestureDetector, and installs a GestureTouchListener that feeds the view's touches to that
 * detector. This replaces any touch listener the view had.
 */
package com.pellatia.utils;

import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageButton;

public final class TouchGestureHandler
   {
      /**
       * Package-private so that GestureTouchListener can reach it.
       */
      GestureDetector gestureDetector;
      private View.OnTouchListener gestureListener;
      private SwipeGestureListener swipeListener;

      public TouchGestureHandler(View view, ImageButton buttonNext, ImageButton buttonPrevious) {
         this.swipeListener = new SwipeGestureListener(buttonNext, buttonPrevious);
         gestureDetector = new GestureDetector(this.swipeListener);
         this.gestureListener = new GestureTouchListener(this);
         view.setOnTouchListener(this.gestureListener);
      }
   }
