/*
 * Base class for the app tests. Each test gets a fresh AndroidHost and the application, and
 * closeAll shuts the host and every socket that listen opened. Other phones are plain UDP sockets:
 * send binds to a loopback address and broadcasts JSON to the app's port, listen binds that port
 * with address reuse, and receive filters datagrams by their type field. await and receive both
 * poll against a ten-second deadline and fail the test once it passes.
 */
package ru.noties.wifive;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.noties.wifive.host.AndroidHost;

/**
 * The app started by the host, and the other phones: plain UDP sockets on loopback addresses.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Created per test instance, so every test starts with loopback Wi-Fi installed.
     */
    protected final AndroidHost host = new AndroidHost();
    protected final Application app = RuntimeEnvironment.getApplication();
    private final List<DatagramSocket> sockets = new ArrayList<>();

    @After
    public void closeAll() {
        // Runs even when a test fails, so no service or bound port is carried into the next test.
        host.shutdown();
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
    }

    /** Lets the app and the host run until the condition holds. */
    protected void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s in nanoseconds, 10_000_000_000 ns.
        final long end = System.nanoTime() + 10_000_000_000L;
        // serve runs before the first check so work already queued counts; each later poll sleeps
        // 20 ms so the app's own threads can run, then serves again.
        host.serve();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
            host.serve();
        }
    }

    protected static EditText input(MainActivity activity) {
        return (EditText) activity.findViewById(R.id.text_input);
    }

    protected static ListView log(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.list_view);
    }

    /** The view of the log's row at this position. */
    protected static View row(MainActivity activity, int position) {
        final ListView log = log(activity);
        // Builds a fresh row view from the adapter with nothing to recycle, so it shows the
        // adapter's current data rather than what is on screen.
        return log.getAdapter().getView(position, null, log);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The rows in the chat table. */
    protected static int storedRows() {
        // try-with-resources closes the cursor once it has been counted.
        try (Cursor rows = DataSource.getInstance().getAllRowsIds()) {
            return rows.getCount();
        }
    }

    /** Another phone at ip sends this JSON to the Wi-Fi's broadcast address. */
    protected void send(String ip, String json) throws Exception {
        // Binding to ip with port 0 makes that address the datagram's source, and the system picks
        // the port.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, 0))) {
            final byte[] data = json.getBytes(UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.255.255.255"), WiFiveService.PORT));
        }
    }

    /** Another phone listening on the app's port. */
    protected DatagramSocket listen() throws Exception {
        // Created unbound so SO_REUSEADDR can be set before bind, which lets it share the port
        // with the app's own socket on this machine.
        final DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        // receive blocks for at most 10 s and then throws SocketTimeoutException instead of
        // hanging.
        socket.setSoTimeout(10_000);
        socket.bind(new InetSocketAddress(WiFiveService.PORT));
        sockets.add(socket);
        return socket;
    }

    /** The next datagram of this type that the listening phone gets. */
    protected JSONObject receive(DatagramSocket socket, int type) throws Exception {
        final long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            assertTrue("timed out", System.nanoTime() < end);
            // A new 8192-byte buffer for each datagram; longer ones are cut to that size.
            final DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
            socket.receive(packet);
            // Only the received length is decoded, not the whole buffer.
            final JSONObject json = new JSONObject(new String(packet.getData(), 0, packet.getLength(), UTF_8));
            // optInt gives 0 when type is missing or not a number, so such datagrams are skipped
            // like any other type.
            if (json.optInt(JSONCreator.TYPE) == type) {
                return json;
            }
        }
    }

}
