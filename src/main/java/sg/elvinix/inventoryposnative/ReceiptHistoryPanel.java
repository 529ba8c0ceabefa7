/*
 * Builds the transactions screen as plain views: a page header, a rounded search field, a count
 * line announced to screen readers, and a scrolling column for results. The caller fills the
 * column with rows from receipt and reacts to the exposed back button and search field. Sizes pass
 * through dp, and the colours and rounded outlined shapes come from shared helpers.
 */
package sg.elvinix.inventoryposnative;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ReceiptHistoryPanel {
    /**
     * view is the root to attach; results starts empty and count starts blank until the caller
     * fills them.
     */
    final LinearLayout view, body, results;
    final ImageButton back;
    final EditText search;
    final TextView count;
    private final Context context;
    /**
     * ARGB colours; LINE is the outline used by every shape.
     */
    private static final int INK = 0xFF18232D, MUTED = 0xFF596B7B, LINE = 0xFFDDE3EB, BLUE = 0xFF005BD3;

    ReceiptHistoryPanel(Context context, String name) {
        this.context = context;
        view = column(); view.setBackgroundColor(0xFFFFFFFF);
        // The header's own action does nothing; the caller wires navigation through back.
        PosPageHeader header = new PosPageHeader(context, "Transactions", name, () -> {});
        back = header.back; view.addView(header, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body = column(); body.setPadding(dp(20), dp(16), dp(20), dp(16));
        // Zero height with weight 1 lets the body take all space below the header.
        view.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        search = new EditText(context); search.setSingleLine(true); search.setTextSize(15);
        search.setTextColor(INK); search.setHintTextColor(MUTED);
        search.setHint("Search receipt, payment or reference"); search.setPadding(dp(12), 0, dp(12), 0);
        search.setBackground(shape(0xFFF5F7FA)); search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Autofill is off so suggestions do not cover the search box.
        search.setImportantForAutofill(EditText.IMPORTANT_FOR_AUTOFILL_NO);
        body.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        count = text("", 12, false, MUTED); count.setPadding(0, dp(12), 0, dp(8));
        // A polite live region makes screen readers announce count changes without interrupting.
        count.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(count);
        // fillViewport stretches results to the scroll height even when there are few rows.
        results = column(); ScrollView scroll = new ScrollView(context); scroll.setFillViewport(true);
        scroll.addView(results);
        // The scroll area takes whatever body height remains after the search field and count
        // line.
        body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // The focusable root takes initial focus, so the search field does not start focused.
        view.setFocusableInTouchMode(true); view.requestFocus();
    }

    /**
     * Returns a detached row for the caller to add to results. The reference and total share the
     * top line, then method and status, then time. The five values are joined for the content
     * description, and a click runs open.
     */
    View receipt(String reference, String total, String method, String status, String time, Runnable open) {
        LinearLayout row = column(); row.setPadding(dp(12), dp(12), dp(12), dp(12));
        row.setMinimumHeight(dp(76));
        // The ripple uses a faint blue tint with alpha 0x22 over the white rounded shape, which
        // also bounds it.
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22005BD3), shape(0xFFFFFFFF), null));
        LinearLayout top = new LinearLayout(context); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text(reference, 15, true, INK),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView amount = text(total, 16, true, BLUE); amount.setGravity(Gravity.END);
        top.addView(amount); row.addView(top);
        // The match ignores case, so VOIDED and Voided are also shown in red.
        boolean voided = "voided".equalsIgnoreCase(status);
        TextView state = text(method + "  /  " + status, 13, false, voided ? 0xFFB42318 : MUTED);
        state.setPadding(0, dp(6), 0, 0); row.addView(state);
        TextView moment = text(time, 12, false, MUTED); moment.setPadding(0, dp(4), 0, 0); row.addView(moment);
        row.setContentDescription(reference + ", " + total + ", " + method + ", " + status + ", " + time);
        row.setFocusable(true); row.setOnClickListener(v -> open.run());
        return row;
    }

    private LinearLayout column() { LinearLayout layout = new LinearLayout(context); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private TextView text(String value, int sp, boolean bold, int color) {
        TextView item = new TextView(context); item.setText(value); item.setTextSize(sp); item.setTextColor(color);
        if (bold) item.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return item;
    }
    private GradientDrawable shape(int color) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(6)); drawable.setStroke(dp(1), LINE); return drawable;
    }
    /**
     * Rounds to the nearest pixel: 48 dp at density 2.625 is 126 px.
     */
    private int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
}
