/*
 * Starts a Python router stub as a child process on a free loopback port and reads its standard
 * output line by line. The constructor returns only after the stub's first line. nextLine then
 * returns each line the stub prints for a request, and endSessions writes to its input and waits
 * for its reply line. Closing kills the process.
 */
package org.ixvarex.netedit;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs stubs/router.py on a free port of 127.0.0.1 and reads the lines that it prints. */
class RouterStub implements Closeable {
    private final int port;
    private final Process process;
    private final BufferedReader output;

    RouterStub(String password, String... devices) throws IOException {
        // Port 0 lets the system choose a free port; the socket is closed at once so the stub can
        // bind that port itself.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Each device is one comma-separated string of MAC, IP, hostname and interface, passed
        // after the port and password.
        List<String> command = new ArrayList<>(List.of("python3", "stubs/router.py", "" + port, password));
        command.addAll(Arrays.asList(devices));
        // Standard error is discarded, so it never has to be read.
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // This blocks until the stub is listening, so requests made right after construction find
        // the port open.
        output.readLine(); // listening
    }

    String address() {
        return "127.0.0.1:" + port;
    }

    String nextLine() throws IOException {
        return output.readLine();
    }

    /** Ends every session, as the router does when one is left unused for long. */
    void endSessions() throws IOException {
        // A single newline on the stub's input is its signal to end all sessions.
        process.getOutputStream().write('\n');
        process.getOutputStream().flush();
        output.readLine(); // sessions ended
    }

    @Override
    public void close() {
        process.destroy();
    }
}
