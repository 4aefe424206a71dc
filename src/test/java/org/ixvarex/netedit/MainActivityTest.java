/*
 * Drives the real activity under Robolectric against a stub router with one device. It checks the
 * empty-password message, the listed row and a Block click that reaches the router. Work done on
 * background threads only reaches the views after the main looper runs, so waitUntil runs that
 * looper and polls.
 */
package org.ixvarex.netedit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheDevicesAndBlocksOne() throws Exception {
        try (RouterStub router = new RouterStub("secret", "aa:bb:cc:00:00:01,127.0.0.5,laptop,Wireless")) {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
            activity.show.performClick();
            // No thread is started when the password is empty, so the message is already there
            // right after performClick returns.
            assertEquals("Enter the admin password", activity.status.getText().toString());

            activity.address.setText(router.address());
            activity.password.setText("secret");
            activity.show.performClick();
            waitUntil(() -> activity.devices.getChildCount() > 0);
            // Child 0 of a row is its text, 1 the Block button and 2 the Allow button, matching
            // how the activity builds each row.
            ViewGroup row = (ViewGroup) activity.devices.getChildAt(0);
            assertEquals("laptop  127.0.0.5\nAA:BB:CC:00:00:01  Wireless",
                    ((TextView) row.getChildAt(0)).getText().toString());

            row.getChildAt(1).performClick(); // Block
            waitUntil(() -> activity.status.getText().toString().startsWith("Router accepted"));
            // The stub's printed line confirms the block request reached the router, not just that
            // the status changed.
            assertEquals("AA:BB:CC:00:00:01 0", router.nextLine());
        }
    }

    /** Runs the main looper until the condition holds, for work posted back from other threads. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Each try runs the posted work first and then checks the condition; 200 tries with 50 ms
        // pauses give up after about ten seconds.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
