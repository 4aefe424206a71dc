/*
 * Builds a form for router address and admin password, and a Show button. Each click makes a new
 * router client from the fields, logs in on a background thread, fetches the connected hosts and
 * posts them back to the main thread. There each host becomes a row with Block and Allow buttons.
 * Those buttons keep the client that logged in, and every result reaches the views only through
 * runOnUiThread.
 */
package org.ixvarex.netedit;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Lists the devices connected to the router and blocks or allows each one. The views are built in
 * code; router calls run off the main thread.
 */
public class MainActivity extends Activity {
    /**
     * These fields are package-private so MainActivityTest and StartApp can fill, click and read
     * these views directly.
     */
    EditText address;
    EditText password;
    Button show;
    TextView status;
    LinearLayout devices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        address = new EditText(this);
        address.setHint("Router address");
        password = new EditText(this);
        password.setHint("Admin password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        show = new Button(this);
        show.setText("Show devices");
        show.setOnClickListener(v -> showDevices());
        status = new TextView(this);
        devices = new LinearLayout(this);
        devices.setOrientation(LinearLayout.VERTICAL);
        // Only the device list sits in the ScrollView, so a long list scrolls while the form and
        // status stay in place.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(devices);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(address);
        root.addView(password);
        root.addView(show);
        root.addView(status);
        root.addView(scroll);
        setContentView(root);
    }

    private void showDevices() {
        HuaweiRouterApi api = new HuaweiRouterApi(address.getText().toString(), password.getText().toString());
        // Old rows are cleared before the password check, so rows from a previous router never
        // stay beside a new error message.
        devices.removeAllViews();
        if (!api.hasPassword()) {
            status.setText("Enter the admin password");
            return;
        }
        status.setText("Connecting...");
        // Login and the host fetch run on a new thread, because Android refuses network calls on
        // the main thread.
        new Thread(() -> {
            if (!api.login()) {
                runOnUiThread(() -> status.setText("Login failed"));
                return;
            }
            List<Map<String, String>> hosts = api.getConnectedHosts();
            runOnUiThread(() -> {
                // The count and the rows are set in the same posted runnable, so code that waits
                // on the status sees the rows already added; for example, two hosts give "2
                // devices" and two rows.
                status.setText(hosts.size() + " devices");
                for (Map<String, String> host : hosts) devices.addView(row(api, host));
            });
        }).start();
    }

    private LinearLayout row(HuaweiRouterApi api, Map<String, String> host) {
        String mac = host.get("mac");
        TextView text = new TextView(this);
        text.setText(host.getOrDefault("hostname", "") + "  " + host.getOrDefault("ip", "") + "\n"
                + mac + "  " + host.getOrDefault("interface", ""));
        LinearLayout row = new LinearLayout(this);
        // Width 0 with weight 1 gives the text all the room the two buttons leave.
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(accessButton(api, mac, "Block", true));
        row.addView(accessButton(api, mac, "Allow", false));
        return row;
    }

    private Button accessButton(HuaweiRouterApi api, String mac, String label, boolean isBlocked) {
        Button button = new Button(this);
        button.setText(label);
        // The same client is used, as it holds the session and token of the login.
        button.setOnClickListener(v -> new Thread(() -> {
            // Each click starts its own thread, so quick repeated clicks can send overlapping
            // requests. The status shows only the last answer to arrive, for example "Router
            // accepted: Block AA:BB:CC:00:00:01".
            boolean accepted = api.setDeviceBlock(mac, isBlocked);
            runOnUiThread(() -> status.setText((accepted ? "Router accepted: " : "Router refused: ")
                    + label + " " + mac));
        }).start());
        return button;
    }
}
