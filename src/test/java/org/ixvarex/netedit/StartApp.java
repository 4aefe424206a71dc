/*
 * Acts as a launcher: it opens the activity and fills the address and password from the router and
 * password system properties. It then clicks Show and prints the title, the status and each device
 * row's text.
 */
package org.ixvarex.netedit;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, where Robolectric is its host: launches MainActivity, enters the router
 * address and password given as -Drouter and -Dpassword, shows the devices and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.address.setText(System.getProperty("router"));
        activity.password.setText(System.getProperty("password"));
        activity.show.performClick();
        // The status leaves "Connecting..." on a failed login or once the rows are added. An empty
        // password never sets it, so the wait ends at once.
        MainActivityTest.waitUntil(() -> !activity.status.getText().toString().equals("Connecting..."));
        System.out.println(activity.getTitle() + "\n" + activity.status.getText());
        for (int i = 0; i < activity.devices.getChildCount(); i++) {
            System.out.println(((TextView) ((ViewGroup) activity.devices.getChildAt(i)).getChildAt(0)).getText());
        }
    }
}
