/*
 * Page header with a back button, a title, an optional subtitle and a 1dp divider below. The back
 * button runs previous when tapped; with no previous it stays invisible so the title keeps the
 * same position on every page. title and back are exposed so callers can adjust them after
 * construction.
 */
package sg.elvinix.inventoryposnative;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PosPageHeader extends LinearLayout {
  final ImageButton back;
  final TextView title;

  PosPageHeader(Context context, String heading, String subtitle, Runnable previous) {
    super(context);
    setOrientation(VERTICAL);
    setBackgroundColor(0xFFFFFFFF);
    LinearLayout bar = new LinearLayout(context);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(dp(12), dp(8), dp(20), dp(8));
    back = new ImageButton(context);
    back.setImageResource(R.drawable.ic_setup_arrow_left);
    back.setImageTintList(ColorStateList.valueOf(0xFF005BD3));
    back.setPadding(dp(12), dp(12), dp(12), dp(12));
    back.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x22005BD3), null, new ColorDrawable(0xFFFFFFFF)));
    back.setContentDescription("Back");
    back.setTooltipText("Back");
    // INVISIBLE rather than GONE keeps the 48dp slot, while disabling it and hiding it from
    // accessibility stop it from being tapped or announced.
    if (previous == null) {
      back.setVisibility(INVISIBLE);
      back.setEnabled(false);
      back.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    } else back.setOnClickListener(v -> previous.run());
    // 48dp gives a full touch target, and TOP gravity keeps the arrow level with the title when a
    // subtitle adds height.
    LayoutParams backParams = new LayoutParams(dp(48), dp(48));
    backParams.gravity = Gravity.TOP;
    bar.addView(back, backParams);
    LinearLayout identity = new LinearLayout(context);
    identity.setOrientation(VERTICAL);
    identity.setPadding(dp(12), 0, 0, 0);
    title = DeviceSettingsUi.text(context, heading, 20, 0xFF1B2735, true);
    identity.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    // subtitle must be non-null; an empty one adds no view.
    if (!subtitle.isEmpty()) {
      TextView detail = DeviceSettingsUi.text(context, subtitle, 13, 0xFF607080, false);
      detail.setPadding(0, dp(3), 0, 0);
      identity.addView(detail, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
    bar.addView(identity, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    View divider = new View(context);
    divider.setBackgroundColor(0xFFE3E8ED);
    addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));
  }

  private int dp(int value) { return DeviceSettingsUi.dp(getContext(), value); }
}
