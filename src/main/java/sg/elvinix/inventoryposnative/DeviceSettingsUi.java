package sg.elvinix.inventoryposnative;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

/** Device settings page built in code: printer, test print, customer screen and app update. */
final class DeviceSettingsUi {
    private static final int INK = 0xFF18232D, MUTED = 0xFF596B7B;
    private static final String[] TYPES = {"sunmi", "imin", "nyx", "network"};
    private static final String[] LABELS = {"SUNMI built-in", "Falcon 1 built-in", "Nyx built-in", "Network printer"};

    private final MainActivity activity;
    final LinearLayout view;
    final RadioGroup printer;
    final EditText host, port;
    final TextView printerStatus, printResult, screenStatus, updateStatus;
    final Button testPrint, checkUpdate;
    final Switch customerScreen;
    final LinearLayout preview;

    DeviceSettingsUi(MainActivity activity) {
        this.activity = activity;
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setBackgroundColor(0xFFF5F7FA);
        view.addView(new PosPageHeader(activity, "Device settings", "", activity::showLogin));
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(activity, 20), dp(activity, 16), dp(activity, 20), dp(activity, 16));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        view.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        body.addView(text(activity, "Printer", 16, INK, true));
        printer = new RadioGroup(activity);
        String saved = activity.prefs.getString("printer", "");
        for (int i = 0; i < TYPES.length; i++) {
            RadioButton choice = new RadioButton(activity);
            choice.setId(i + 1);
            choice.setText(LABELS[i]);
            printer.addView(choice);
            if (TYPES[i].equals(saved)) printer.check(i + 1);
        }
        body.addView(printer);
        host = field("Printer host", activity.prefs.getString("printer_host", ""), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        port = field("Port", activity.prefs.getString("printer_port", "9100"), InputType.TYPE_CLASS_NUMBER);
        body.addView(host);
        body.addView(port);
        printerStatus = text(activity, "", 14, MUTED, false);
        body.addView(printerStatus);
        printer.setOnCheckedChangeListener((group, id) -> {
            activity.prefs.edit().putString("printer", type()).apply();
            if ("imin".equals(type())) activity.printers.initializeImin();
            refresh();
        });
        testPrint = button("Test print");
        printResult = text(activity, "", 14, MUTED, false);
        body.addView(testPrint);
        body.addView(printResult);
        testPrint.setOnClickListener(v -> testPrint());

        customerScreen = new Switch(activity);
        customerScreen.setText("Customer screen");
        body.addView(customerScreen);
        screenStatus = text(activity, "", 14, MUTED, false);
        body.addView(screenStatus);
        preview = new LinearLayout(activity);
        body.addView(preview, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 160)));
        customerScreen.setOnCheckedChangeListener((button, on) -> customerScreen(on));

        checkUpdate = button("Check for update");
        updateStatus = text(activity, "", 14, MUTED, false);
        body.addView(checkUpdate);
        body.addView(updateStatus);
        checkUpdate.setOnClickListener(v -> checkUpdate());
        refresh();
    }

    void show() { activity.setContentView(view); }

    private String type() {
        int id = printer.getCheckedRadioButtonId();
        return id >= 1 && id <= TYPES.length ? TYPES[id - 1] : "";
    }

    private void refresh() {
        String type = type();
        host.setVisibility("network".equals(type) ? View.VISIBLE : View.GONE);
        port.setVisibility(host.getVisibility());
        String paper = activity.printers.sunmiPaper();
        printerStatus.setText("sunmi".equals(type) || "imin".equals(type)
            ? activity.printers.status(type) + ("sunmi".equals(type) && !paper.isEmpty() ? " (" + paper + ")" : "")
            : "nyx".equals(type) ? activity.nyx.status()
            : "network".equals(type) ? "Network printer " + host.getText().toString().trim() + ":" + port.getText().toString().trim()
            : "Choose a printer");
        screenStatus.setText(activity.display.status());
    }

    private void testPrint() {
        String type = type(), address = host.getText().toString().trim(), number = port.getText().toString().trim();
        activity.prefs.edit().putString("printer_host", address).putString("printer_port", number).apply();
        refresh();
        testPrint.setEnabled(false);
        printResult.setText("Printing...");
        int columns = "80mm".equals(activity.printers.sunmiPaper()) ? 48 : MainActivity.COLUMNS;
        activity.worker.execute(() -> {
            String outcome;
            try {
                byte[] receipt = receipt(columns);
                if ("sunmi".equals(type) || "imin".equals(type)) activity.printers.print(type, receipt);
                else if ("nyx".equals(type)) activity.nyx.print(receipt);
                else if ("network".equals(type)) PrinterTransport.send(() -> new SocketConnection(address, Integer.parseInt(number)), receipt);
                else throw new Exception("Choose a printer first.");
                outcome = "Test print sent.";
            } catch (Exception e) {
                outcome = e.getMessage();
            }
            String shown = outcome;
            activity.main.post(() -> { printResult.setText(shown); testPrint.setEnabled(true); });
        });
    }

    /** A short receipt as ESC/POS: initialise, the text, then feed and cut. */
    private static byte[] receipt(int columns) {
        String text = ReceiptTextLayout.normalize("Acme POS test print", columns) + "\n"
            + ReceiptTextLayout.row("Printer check", "OK", columns) + "\n"
            + ReceiptTextLayout.localDate(Instant.now().toString()) + "\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x1B, 0x40}, 0, 2);
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
        out.write(new byte[] {0x1B, 0x64, 4, 0x1D, 0x56, 1}, 0, 6);
        return out.toByteArray();
    }

    private void customerScreen(boolean on) {
        String title = activity.prefs.getString("event", activity.getString(R.string.app_name));
        activity.display.configure(on, -1);
        preview.removeAllViews();
        if (on) {
            activity.display.show(title, "", "", "", null, true);
            preview.addView(AndroidCustomerDisplay.preview(activity, title, "", "", "", null, true),
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            activity.nyx.show(CustomerDisplayFrame.idle(title, null, true));
        } else {
            activity.display.clear();
            activity.nyx.clear();
        }
        screenStatus.setText(activity.display.status());
    }

    private void checkUpdate() {
        checkUpdate.setEnabled(false);
        updateStatus.setText("Checking for update...");
        String server = activity.server();
        activity.worker.execute(() -> {
            String outcome;
            try {
                JSONObject metadata = NativeAppUpdater.check(activity, server);
                if (!NativeAppUpdater.newer(activity, metadata)) {
                    outcome = "This app is up to date.";
                } else {
                    File apk = NativeAppUpdater.download(activity, server, metadata,
                        percent -> activity.main.post(() -> updateStatus.setText("Downloading " + percent + "%")));
                    NativeAppUpdater.verify(activity, apk, metadata);
                    outcome = NativeAppUpdater.install(activity, apk)
                        ? "Installing version " + metadata.getString("versionName")
                        : "Allow installs from this app, then check again.";
                }
            } catch (Exception e) {
                outcome = e.getMessage();
            }
            String shown = outcome;
            activity.main.post(() -> { updateStatus.setText(shown); checkUpdate.setEnabled(true); });
        });
    }

    /** A raw TCP printer connection, as network printers take ESC/POS. */
    private static final class SocketConnection implements PrinterTransport.Connection {
        private final String host;
        private final int port;
        private final Socket socket = new Socket();

        SocketConnection(String host, int port) { this.host = host; this.port = port; }

        @Override public void connect() throws IOException { socket.connect(new InetSocketAddress(host, port), 5000); }
        @Override public OutputStream output() throws IOException { return socket.getOutputStream(); }
        @Override public void close() throws IOException { socket.close(); }
    }

    private EditText field(String hint, String value, int type) {
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setText(value);
        input.setSingleLine(true);
        input.setInputType(type);
        return input;
    }

    private Button button(String label) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        return button;
    }

    static int dp(Context context, int value) {
        // Rounds to whole pixels, as the pages' own helpers do.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context context, String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }
}
