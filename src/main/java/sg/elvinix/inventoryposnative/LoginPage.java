/*
 * Builds the sign-in screen in code as a scroll view holding a card whose width is capped. The
 * constructor lays out each widget through small helpers (field, action, text, add, addLabelled),
 * which share one look and turn dp sizes into pixels using the activity's display density. The
 * card handles the password reveal and the server-settings toggle itself, while sign-in, resume
 * and device-settings clicks are left to the caller through the exposed fields. After
 * construction, busy and lockAccount switch controls on and off, and the lock flag outlasts later
 * busy calls.
 */
package sg.elvinix.inventoryposnative;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// Sign-in screen built in code; callers wire up the exposed widgets.
final class LoginPage {
    private static final int BLUE = 0xFF005BD3;
    private static final int INK = 0xFF18232D;
    private static final int MUTED = 0xFF596B7B;

    /**
     * Root view the caller attaches to the activity; every other widget sits inside it.
     */
    final ScrollView view;
    final EditText username;
    final EditText password;
    final TextView feedback;
    final Button signIn;
    /**
     * Always created, but placed in the layout only when a saved session exists; busy still
     * enables and disables it either way.
     */
    final Button resume;
    final EditText server;
    final Button deviceSettings;

    private final Activity activity;
    /**
     * Set only by lockAccount and never cleared; busy reads it so that unlocking input does not
     * re-enable username or server.
     */
    private boolean accountLocked;

    /**
     * selectedServer and savedUsername prefill their fields, sessionAvailable decides whether
     * resume is shown, and versionLabel is printed at the bottom of the card.
     */
    LoginPage(Activity activity, String selectedServer, String savedUsername, boolean sessionAvailable, String versionLabel) {
        this.activity = activity;
        view = new ScrollView(activity);
        // Fill the viewport so the card below sits centered on tall screens.
        view.setFillViewport(true);
        // Resize mode shrinks the window when the keyboard opens, so the scroll view can still
        // reach the lower fields.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // On API 30 and later, padding comes from the insets, and the bottom uses whichever is
        // larger of the keyboard and the navigation bar: a 900 px keyboard over a 48 px bar gives
        // 900, and with the keyboard closed it gives 48.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.setOnApplyWindowInsetsListener((target, insets) -> {
                int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                target.setPadding(bars.left, bars.top, bars.right, Math.max(keyboard, bars.bottom));
                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            });
        }
        view.setBackgroundColor(0xFFF5F7FA);

        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setPadding(dp(24), dp(24), dp(24), dp(24));

        // Caps the measured width at 440 dp and forces that exact size: at density 2, a 1200 px
        // slot yields 880 px, while a 720 px phone keeps 720. The height spec passes through
        // unchanged.
        LinearLayout card = new LinearLayout(activity) {
            @Override protected void onMeasure(int width, int height) {
                super.onMeasure(View.MeasureSpec.makeMeasureSpec(Math.min(View.MeasureSpec.getSize(width), dp(440)), View.MeasureSpec.EXACTLY), height);
            }
        };
        card.setOrientation(LinearLayout.VERTICAL);
        // Takes the initial focus so no input field is focused when the page opens.
        card.setFocusableInTouchMode(true);

        LinearLayout brand = new LinearLayout(activity);
        brand.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.mipmap.ic_launcher);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        brand.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView title = text("Acme POS", 26, true);
        title.setPadding(dp(12), 0, 0, 0);
        brand.addView(title);
        card.addView(brand);

        TextView subtitle = text("Sign in to your shop", 16, false);
        subtitle.setTextColor(MUTED);
        add(card, subtitle, 8);

        // The visible-password variation is combined with plain text for the username field.
        username = field("Username", savedUsername, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        username.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        username.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        addLabelled(card, "Username", username, 20);
        password = field("Password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        addLabelled(card, "Password", password, 12);

        // Toggling the transformation keeps the cursor position.
        CheckBox reveal = new CheckBox(activity);
        reveal.setText("Show password");
        reveal.setTextSize(14);
        reveal.setTextColor(MUTED);
        reveal.setMinHeight(dp(48));
        reveal.setButtonTintList(ColorStateList.valueOf(BLUE));
        // A null transformation shows plain text. The saved cursor is clamped into the text range,
        // so a start of -1 (no selection) becomes 0.
        reveal.setOnCheckedChangeListener((button, checked) -> {
            int cursor = password.getSelectionStart();
            password.setTransformationMethod(checked ? null : PasswordTransformationMethod.getInstance());
            password.setSelection(Math.max(0, Math.min(cursor, password.length())));
        });
        card.addView(reveal);

        // Starts hidden and empty for the caller to fill; the polite live region makes screen
        // readers announce new text without cutting off current speech.
        feedback = text("", 14, false);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        feedback.setVisibility(View.GONE);
        card.addView(feedback);

        signIn = action("Sign In", true);
        add(card, signIn, 8);
        resume = action("Continue Saved Session", false);
        if (sessionAvailable) add(card, resume, 10);

        Button connection = action("Server settings", false);
        // Replaces the ripple background made by action with a plain transparent colour, so this
        // button draws as a text link.
        connection.setBackgroundColor(Color.TRANSPARENT);
        add(card, connection, 14);
        LinearLayout advanced = new LinearLayout(activity);
        advanced.setOrientation(LinearLayout.VERTICAL);
        // The URL doubles as the hint, and the field is excluded from autofill so saved
        // credentials are not offered for it.
        server = field("https://pos.example", selectedServer, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        server.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        addLabelled(advanced, "Server URL", server, 0);
        advanced.setVisibility(View.GONE);
        card.addView(advanced);
        // opening is true whenever the panel is not visible, so each tap flips both the panel and
        // the button label.
        connection.setOnClickListener(tapped -> {
            boolean opening = advanced.getVisibility() != View.VISIBLE;
            advanced.setVisibility(opening ? View.VISIBLE : View.GONE);
            connection.setText(opening ? "Hide server settings" : "Server settings");
        });

        deviceSettings = action("Device settings", false);
        deviceSettings.setBackgroundColor(Color.TRANSPARENT);
        add(card, deviceSettings, 0);

        TextView version = text(versionLabel, 12, false);
        version.setTextColor(MUTED);
        version.setGravity(Gravity.CENTER);
        add(card, version, 8);
        page.addView(card, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.addView(page, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.requestFocus();
    }

    // Keeps username and server read-only, also after busy(false).
    void lockAccount() {
        accountLocked = true;
        username.setEnabled(false);
        server.setEnabled(false);
    }

    /**
     * Disables submission and every input while a request runs, and swaps the sign-in label so the
     * wait is visible.
     */
    void busy(boolean busy) {
        signIn.setEnabled(!busy);
        resume.setEnabled(!busy);
        username.setEnabled(!busy && !accountLocked);
        password.setEnabled(!busy);
        server.setEnabled(!busy && !accountLocked);
        signIn.setText(busy ? "Signing in..." : "Sign In");
    }

    /**
     * setLabelFor ties the heading to the input's id so screen readers read the heading as the
     * field's label; this depends on field having given the input a generated id.
     */
    private void addLabelled(LinearLayout parent, String label, EditText input, int top) {
        TextView heading = text(label, 14, true);
        heading.setLabelFor(input.getId());
        add(parent, heading, top);
        add(parent, input, 6);
    }

    private EditText field(String hint, String value, int type) {
        EditText input = new EditText(activity);
        // A generated id is needed because the id stays unset until one is assigned, and
        // addLabelled links its heading through it.
        input.setId(View.generateViewId());
        input.setHint(hint);
        input.setText(value);
        input.setTextSize(16);
        input.setTextColor(INK);
        input.setHintTextColor(MUTED);
        input.setSingleLine(true);
        input.setInputType(type);
        // Restore the default face that password input types replace.
        input.setTypeface(android.graphics.Typeface.DEFAULT);
        input.setMinHeight(dp(52));
        input.setPadding(dp(14), dp(12), dp(14), dp(12));
        input.setBackground(background(0xFFFFFFFF, 0xFFA8B6C4));
        // Each focus change installs a new drawable whose border switches between blue and grey.
        input.setOnFocusChangeListener((view, focused) -> input.setBackground(background(0xFFFFFFFF, focused ? BLUE : 0xFFA8B6C4)));
        return input;
    }

    private Button action(String labelText, boolean primary) {
        Button button = new Button(activity);
        button.setText(labelText);
        button.setTextSize(16);
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setTextColor(primary ? Color.WHITE : BLUE);
        // Removes the default press animation so the flat drawn background is not raised when
        // pressed.
        button.setStateListAnimator(null);
        int fill = primary ? BLUE : 0xFFFFFFFF;
        // With a null mask, the ripple is clipped to the rounded background layer rather than
        // spilling past its corners.
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x33005BD3),
            background(fill, primary ? BLUE : 0xFFBBC9D6),
            null));
        return button;
    }

    private GradientDrawable background(int color, int border) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(6));
        drawable.setStroke(dp(1), border);
        return drawable;
    }

    private TextView text(String value, int sizeSp, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(INK);
        if (bold) view.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        return view;
    }

    /**
     * Every child stretches to the parent's width; only the top margin, given in dp, varies.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    /**
     * Rounds after scaling, so 24 dp at density 2.75 gives 66 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
