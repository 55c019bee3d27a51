/*
 * Shows a popup list of action rows beside an anchor view. addAction stores LastPlayedTrack
 * entries. showAtAnchor calls the base show, inflates one action_item row per stored entry into
 * the tracks container, measures the content, and places the popup above the anchor, or below it
 * when there is no room above. It then starts the rail animation on the rows. Each showAtAnchor
 * call adds every stored row to the container again.
 */
package com.pellatia.utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellatia.wp.R;

import java.util.ArrayList;

public final class QuickActionPopup extends PopupHelper {
   private ViewGroup itemContainer;
   private final Context context;
   private final View rootView;
   private final LayoutInflater inflater;
   private final Animation animation;
   /**
    * A raw list, but addAction accepts only LastPlayedTrack, so the casts in addActionViews hold.
    */
   private ArrayList actions = new ArrayList();
   private boolean animate;
   private int layoutMode;

   public QuickActionPopup(View anchor) {
      super(anchor);
      this.context = anchor.getContext();
      this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.rootView = this.inflater.inflate(R.layout.quickaction, null);
      this.setContentView(this.rootView);
      // Played on the row container after placement, with RailInterpolator setting its timing.
      this.animation = AnimationUtils.loadAnimation(anchor.getContext(), R.anim.rail);
      this.animation.setInterpolator(new RailInterpolator());
      this.itemContainer = (ViewGroup) this.rootView.findViewById(R.id.tracks);
      this.layoutMode = 4;
      // Nothing in this class changes animate afterwards.
      this.animate = true;
   }

   /**
    * Each row is inserted at an index counting up from 0, so rows keep the order in which they
    * were added and come before any children the container already had.
    */
   private void addActionViews() {
      int actionIndex = 0;

      int viewIndex = 0;

      while (actionIndex < this.actions.size()) {
         String titleText = ((LastPlayedTrack) this.actions.get(actionIndex)).getTitle();
         Drawable icon = ((LastPlayedTrack) this.actions.get(actionIndex)).getDrawable();
         View.OnClickListener listener = ((LastPlayedTrack) this.actions.get(actionIndex)).getClickListener();
         LinearLayout container = (LinearLayout) this.inflater.inflate(R.layout.action_item, null);
         ImageView image = (ImageView) container.findViewById(R.id.icon);
         TextView title = (TextView) container.findViewById(R.id.title);
         // A missing icon hides the image view, and a missing title hides the text.
         if (icon != null) {
            image.setImageDrawable(icon);
         } else {
            image.setVisibility(View.GONE);
         }

         if (titleText != null) {
            title.setText(titleText);
            title.setOnClickListener(listener);
         } else {
            title.setVisibility(View.GONE);
         }

         // The listener goes on the whole row as well as on the title, so a tap anywhere on the
         // row fires it.
         if (listener != null) {
            container.setOnClickListener(listener);
         }

         // Rows take focus and clicks even when they have no listener.
         container.setFocusable(true);
         container.setClickable(true);
         this.itemContainer.addView(container, viewIndex);
         ++actionIndex;
         ++viewIndex;
      }

   }

   public final void setLayoutMode(int layoutMode) {
      this.layoutMode = layoutMode;
   }

   public final void addAction(LastPlayedTrack action) {
      this.actions.add(action);
   }

   /**
    * The anchor rectangle is in screen coordinates; the layout mode is not used for placement.
    */
   public final void showAtAnchor() {
      this.show();
      int[] location = new int[2];
      this.anchor.getLocationOnScreen(location);
      Rect anchorRect = new Rect(location[0], location[1], location[0] + this.anchor.getWidth(),
            location[1] + this.anchor.getHeight());
      this.rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // The rows are added first, so that they count in the height.
      this.addActionViews();
      this.rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      int rootHeight = this.rootView.getMeasuredHeight();
      // For example, with an anchor top of 500 and a measured height of 300, the popup starts at y
      // 200. With a height of 600, which exceeds 500, it starts at the anchor's bottom instead.
      int rootY = anchorRect.top - rootHeight;
      // Show below the anchor when there is no room above it
      if (rootHeight > anchorRect.top) {
         rootY = anchorRect.bottom;
      }

      // x is always 0, so the popup sits at the left edge of the screen.
      this.popup.showAtLocation(this.anchor, Gravity.NO_GRAVITY, 0, rootY);
      if (this.animate) {
         this.itemContainer.startAnimation(this.animation);
      }

   }
}
