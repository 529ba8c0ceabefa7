/*
 * Builds a scrollable reconnect screen entirely in code: a brand row, a heading, a spinner beside
 * a status line, account and shop details, a hidden feedback line, retry and log-out buttons, and
 * server and version text. The layout is assembled once in the constructor; after that only the
 * heading, status, spinner and retry button change. These change through connecting(), loading()
 * and failed(), which the caller invokes as the connection attempt progresses. The constructor
 * ends in the connecting state. The caller reaches view, content, feedback, retry and logout
 * through the package-visible fields to attach the page, set messages and wire click handlers.
 */
package sg.elvinix.inventoryposnative;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/** In-app page shown while the POS reconnects to its shop. */
final class ReconnectPage {
    private static final int INK = 0xFF18232D;
    private static final int MUTED = 0xFF596B7B;
    private static final int BLUE = 0xFF005BD3;

    private final Context context;
    final ScrollView view;
    final Button retry;
    final Button logout;
    final TextView feedback;
    final LinearLayout content;
    private final ProgressBar progress;
    private final TextView status;
    private final TextView heading;

    ReconnectPage(Context context, String username, String savedShop,
                  String posName, String server, String version) {
        this.context = context;
        view = new ScrollView(context);
        view.setFillViewport(true);
        view.setBackgroundColor(0xFFF5F7FA);
        // From API 30 the scroll view pads itself by the system bar insets, so content is not
        // drawn under the status or navigation bars. Below that level no listener is set. The
        // insets are returned unconsumed so children still receive them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.setOnApplyWindowInsetsListener((target, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                target.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }
        LinearLayout screen = new LinearLayout(context);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setGravity(Gravity.CENTER);
        screen.setPadding(dp(24), dp(24), dp(24), dp(24));
        // The column is forced to an exact width of the smaller of the offered width and 440dp. At
        // density 2 on a 2000px-wide parent the cap is 880px, while a narrower phone uses its full
        // offered width. The outer screen's CENTER gravity then centres the capped column.
        content = new LinearLayout(context) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(
                    MeasureSpec.getSize(widthSpec), dp(440)), MeasureSpec.EXACTLY), heightSpec);
            }
        };
        content.setOrientation(LinearLayout.VERTICAL);

        LinearLayout brand = new LinearLayout(context);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(context);
        mark.setImageResource(R.mipmap.ic_launcher);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        brand.addView(mark, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView wordmark = text("SOZO POS", 26, true);
        wordmark.setPadding(dp(12), 0, 0, 0);
        brand.addView(wordmark);
        add(brand, 0);

        heading = text("Reconnecting POS", 22, true);
        add(heading, 24);

        LinearLayout state = new LinearLayout(context);
        state.setGravity(Gravity.CENTER_VERTICAL);
        progress = new ProgressBar(context);
        progress.setIndeterminateTintList(ColorStateList.valueOf(BLUE));
        state.addView(progress, new LinearLayout.LayoutParams(dp(20), dp(20)));
        status = text("Connecting to your shop", 14, false);
        status.setTextColor(MUTED);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // A zero width with weight 1 gives the status text all the width left after the 20dp
        // spinner and its 10dp margin, so long messages wrap instead of pushing the spinner off.
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        statusParams.leftMargin = dp(10);
        state.addView(status, statusParams);
        add(state, 12);

        LinearLayout details = new LinearLayout(context);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(0, dp(16), 0, dp(16));
        // Arguments must be non-null because isEmpty() is called on them. An empty username shows
        // "Saved account", an empty shop shows "Not selected yet", and an empty POS name omits
        // that row entirely.
        detail(details, "Account", username.isEmpty() ? "Saved account" : username);
        detail(details, "Event / Shop", savedShop.isEmpty()
            ? "Not selected yet" : savedShop);
        if (!posName.isEmpty()) detail(details, "POS", posName);
        View divider = new View(context);
        divider.setBackgroundColor(0xFFDDE3EB);
        add(divider, 20);
        // The height is overridden after add() because add() sets WRAP_CONTENT, which gives an
        // empty View zero height; forcing 1dp makes it a visible line.
        divider.getLayoutParams().height = dp(1);
        add(details, 0);

        // Starts hidden and empty. connecting() hides it again, while failed() leaves its
        // visibility as it was.
        feedback = text("", 14, false);
        feedback.setTextColor(0xFFB42318);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        feedback.setVisibility(View.GONE);
        add(feedback, 0);

        retry = button("Retry connection", true);
        add(retry, 16);
        logout = button("Log out", false);
        add(logout, 10);
        TextView serverText = text(server, 12, false);
        serverText.setTextColor(MUTED);
        add(serverText, 18);
        TextView versionText = text(version, 12, false);
        versionText.setTextColor(MUTED);
        add(versionText, 4);

        screen.addView(content, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.addView(screen, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The labels already hold the connecting text, but this call also disables retry, so the
        // page always opens with retry unavailable.
        connecting();
    }

    void connecting() {
        heading.setText("Reconnecting POS");
        status.setText("Connecting to your shop");
        progress.setVisibility(View.VISIBLE);
        retry.setEnabled(false);
        feedback.setVisibility(View.GONE);
    }

    /**
     * Only the status text changes and retry stays disabled; the heading and spinner keep whatever
     * the previous state set.
     */
    void loading() { status.setText("Opening your saved POS"); retry.setEnabled(false); }
    /**
     * Hides the spinner and re-enables retry so the user can start another attempt; it does not
     * touch the feedback line.
     */
    void failed() {
        heading.setText("Unable to connect");
        status.setText("Your session and pending sales are retained");
        progress.setVisibility(View.GONE);
        retry.setEnabled(true);
    }

    private void detail(LinearLayout parent, String label, String value) {
        TextView key = text(label, 12, false); key.setTextColor(MUTED); parent.addView(key);
        TextView item = text(value, 16, true); item.setPadding(0, dp(3), 0, dp(12));
        parent.addView(item);
    }

    /**
     * A primary button is solid blue with white text. A secondary button has a light fill, a 1dp
     * grey border and blue text. Both share a 6dp rounded surface wrapped in a RippleDrawable with
     * a translucent blue ripple.
     */
    private Button button(String label, boolean primary) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(primary ? 0xFFFFFFFF : BLUE);
        // Both minimums are set to 48dp: setMinHeight is TextView's text-area minimum, and
        // setMinimumHeight is View's overall minimum.
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(primary ? BLUE : 0xFFF5F7FA);
        surface.setCornerRadius(dp(6));
        if (!primary) surface.setStroke(dp(1), 0xFFCCD6E3);
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x22005BD3), surface, null));
        return button;
    }

    private TextView text(String value, int size, boolean strong) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(INK);
        if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Every content child gets full width, wrapped height and a top margin given in dp, so
     * vertical spacing is set per call.
     */
    private void add(View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        content.addView(child, params);
    }

    /**
     * Converts dp to whole pixels by rounding, for example 24dp at density 2.75 gives 66px.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
