/*
 * Checks the router client against a stub router process that knows the password "secret" and two
 * devices. It covers login, the host list, blocking and allowing, and recovery after the router
 * ends sessions. The stub prints one line for each block or allow request it receives. Tests read
 * that line with nextLine to see what actually reached the router.
 */
package org.ixvarex.netedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HuaweiRouterApiTest {
    private RouterStub router;

    /**
     * A new stub is started for every test, so sessions and earlier requests never carry over; the
     * After method kills the process.
     */
    @Before
    public void startRouter() throws IOException {
        router = new RouterStub("secret", "aa:bb:cc:00:00:01,127.0.0.5,laptop,Wireless",
                "aa:bb:cc:00:00:02,127.0.0.6,printer,Ethernet");
    }

    @After
    public void stopRouter() {
        router.close();
    }

    @Test
    public void logsInOnlyWithTheRightPassword() {
        assertTrue(new HuaweiRouterApi(router.address(), "secret").login());

        HuaweiRouterApi wrong = new HuaweiRouterApi(router.address(), "wrong");
        assertFalse(wrong.login());
        // The other jobs log in first, and get nothing done when that fails.
        assertTrue(wrong.getConnectedHosts().isEmpty());
        assertFalse(wrong.setDeviceBlock("aa:bb:cc:00:00:01", true));

        // An empty password fails both the local hasPassword check and a real login.
        HuaweiRouterApi empty = new HuaweiRouterApi(router.address(), "");
        assertFalse(empty.hasPassword());
        assertFalse(empty.login());
    }

    @Test
    public void listsConnectedDevices() {
        List<Map<String, String>> hosts = new HuaweiRouterApi(router.address(), "secret").getConnectedHosts();
        // The MACs are passed in lowercase but come back uppercase, in the stub's order, with
        // exactly the keys mac, ip, hostname and interface.
        assertEquals(List.of(
                Map.of("mac", "AA:BB:CC:00:00:01", "ip", "127.0.0.5", "hostname", "laptop", "interface", "Wireless"),
                Map.of("mac", "AA:BB:CC:00:00:02", "ip", "127.0.0.6", "hostname", "printer", "interface", "Ethernet")),
                hosts);
    }

    @Test
    public void blocksThenAllowsADevice() throws IOException {
        HuaweiRouterApi api = new HuaweiRouterApi(router.address(), "secret");
        assertTrue(api.setDeviceBlock("aa:bb:cc:00:00:01", true));
        assertEquals("AA:BB:CC:00:00:01 0", router.nextLine());
        assertTrue(api.setDeviceBlock("aa:bb:cc:00:00:01", false));
        assertEquals("AA:BB:CC:00:00:01 1", router.nextLine());
    }

    @Test
    public void logsInAgainAfterTheSessionEnds() throws IOException {
        HuaweiRouterApi api = new HuaweiRouterApi(router.address(), "secret");
        assertEquals(2, api.getConnectedHosts().size());
        // The client does not retry within one call: the first call after the sessions end fails,
        // and the next one succeeds with a fresh login.
        router.endSessions();
        // The router answers an ended session with an error body; the call after it logs in again.
        assertTrue(api.getConnectedHosts().isEmpty());
        assertEquals(2, api.getConnectedHosts().size());
        router.endSessions();
        // Block requests behave the same way: the first answer is false, then a retry is accepted.
        assertFalse(api.setDeviceBlock("aa:bb:cc:00:00:01", true));
        assertTrue(api.setDeviceBlock("aa:bb:cc:00:00:01", true));
        assertEquals("AA:BB:CC:00:00:01 0", router.nextLine());
    }
}
