/*
 * Sizes and places an already built dialog as a bottom sheet over an activity. It clips the
 * content's first child, shows the dialog, then sets gravity, width and a bottom offset on the
 * dialog window from the activity's width and screen density.
 */
package app.bridge.permission;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public abstract class DialogSheets {
   // Shows the dialog pinned to the bottom center, with 20dp side margins and at most 400dp wide.
   public static final void showAsSheet(Dialog dialog, Activity activity) {
      // A missing content view or child is skipped; otherwise the first child of the content frame
      // clips its drawing to its outline.
      ViewGroup content = (ViewGroup)dialog.findViewById(android.R.id.content);
      if (content != null) {
         View child = content.getChildAt(0);
         if (child != null) {
            child.setClipToOutline(true);
         }
      }

      dialog.show();
      float density = activity.getResources().getDisplayMetrics().density;
      Integer decorWidth = activity.getWindow().getDecorView().getWidth();
      // A decor width of zero or less, such as before layout, falls back to the display width in
      // pixels.
      if (decorWidth <= 0) {
         decorWidth = null;
      }

      int width;
      if (decorWidth != null) {
         width = decorWidth.intValue();
      } else {
         width = activity.getResources().getDisplayMetrics().widthPixels;
      }

      Window window = dialog.getWindow();
      if (window != null) {
         window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
         // Example at density 2.0 and width 1080px: 1080 - 80 = 1000, capped at 800, so the window
         // is 800px wide; the lower bound of 1 keeps the width positive on very narrow screens.
         window.setLayout(RangesKt.coerceIn(width - MathKt.roundToInt(40.0F * density), 1, MathKt.roundToInt(400.0F * density)), WindowManager.LayoutParams.WRAP_CONTENT);
         WindowManager.LayoutParams attributes = window.getAttributes();
         // With bottom gravity, y lifts the window 8dp above the bottom edge, which is 16px at
         // density 2.0.
         attributes.y = MathKt.roundToInt(8.0F * density);
         window.setAttributes(attributes);
      }
   }
}
