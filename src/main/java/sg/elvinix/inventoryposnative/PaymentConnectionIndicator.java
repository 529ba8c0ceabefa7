/*
 * Shows payment connection readiness as a rounded panel with a symbol disc, a heading and a detail
 * line. show picks colours, symbol and heading from the state: READY is green with a tick, ERROR
 * is red with an exclamation mark, and any other value gets the grey checking look. The heading
 * and detail together become the content description, and the polite live region lets
 * accessibility services announce changes.
 */
package sg.elvinix.inventoryposnative;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Accessible three-state connection readiness indicator. */
final class PaymentConnectionIndicator extends LinearLayout {
  static final int CHECKING = 0;
  static final int READY = 1;
  static final int ERROR = 2;

  private final TextView symbol;
  private final TextView title;
  private final TextView description;
  /**
   * -1 matches no state, so the first show call always renders.
   */
  private int shownState = -1;
  private String shownDetail = "";

  PaymentConnectionIndicator(Context context) {
    super(context);
    setGravity(Gravity.CENTER_VERTICAL);
    setMinimumHeight(dp(112));
    setPadding(dp(16), dp(18), dp(16), dp(18));
    setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
    symbol = text("", 30, true);
    symbol.setGravity(Gravity.CENTER);
    // The symbol repeats the heading, so it is hidden from accessibility and only the combined
    // description is read.
    symbol.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(symbol, new LayoutParams(dp(56), dp(56)));
    LinearLayout copy = new LinearLayout(context);
    copy.setOrientation(VERTICAL);
    copy.setPadding(dp(16), 0, 0, 0);
    title = text("", 20, true);
    description = text("", 14, false);
    description.setPadding(0, dp(8), 0, 0);
    copy.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    copy.addView(description, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    // Zero width with weight 1 lets the text column take the space left beside the 56dp symbol.
    addView(copy, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    show(CHECKING, "Checking connection...");
  }

  void show(int state, String detail) {
    // Skips rebuilding when nothing changed, which also keeps the live region from announcing
    // again; detail must be non-null.
    if (state == shownState && detail.equals(shownDetail)) return;
    shownState = state;
    shownDetail = detail;
    boolean ready = state == READY;
    boolean error = state == ERROR;
    // Example: READY gives a green background with white text and a green tick on a white disc,
    // while CHECKING keeps a light grey background with dark text.
    int accent = ready ? 0xFF167348 : error ? 0xFFB42318 : 0xFF596B7B;
    GradientDrawable background = new GradientDrawable();
    background.setColor(ready || error ? accent : 0xFFEEF2F6);
    background.setCornerRadius(dp(6));
    setBackground(background);
    GradientDrawable disc = new GradientDrawable();
    disc.setShape(GradientDrawable.OVAL);
    disc.setColor(ready || error ? 0xFFFFFFFF : 0xFFDBE3EC);
    symbol.setBackground(disc);
    symbol.setText(ready ? "✓" : error ? "!" : "…");
    symbol.setTextColor(accent);
    String heading = ready ? "CONNECTED & WORKING"
        : error ? "NOT READY / CONNECTION ERROR" : "CHECKING CONNECTION";
    title.setText(heading);
    title.setTextColor(ready || error ? 0xFFFFFFFF : 0xFF18232D);
    description.setText(detail);
    description.setTextColor(ready || error ? 0xFFFFFFFF : 0xFF596B7B);
    setContentDescription(heading + ". " + detail);
  }

  private TextView text(String value, int size, boolean bold) {
    TextView view = new TextView(getContext());
    view.setText(value);
    view.setTextSize(size);
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return view;
  }

  private int dp(int value) { return DeviceSettingsUi.dp(getContext(), value); }
}
