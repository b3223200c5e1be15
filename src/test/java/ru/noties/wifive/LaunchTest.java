/*
 * Checks what a plain launch shows and how the service lives and ends. After launch the service is
 * bound; with Wi-Fi it runs in the foreground, sends heartbeats and holds two Wi-Fi locks, and
 * shutdown releases them all. With no Wi-Fi address it stops itself. State is read through
 * Robolectric shadows and the static WiFiveService.isRunning flag.
 */
package ru.noties.wifive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.net.DatagramSocket;

/**
 * The launch, and the service's start and stop.
 */
public class LaunchTest extends AppTest {

    @Test
    public void launchShowsTheMainScreenWithTheServiceBound() {
        final MainActivity activity = host.launch().get();

        assertEquals("WiFive", activity.getSupportActionBar().getTitle());
        // The home-as-up flag is tested by masking the display options, since other options may be
        // set as well.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(Build.MODEL, ((TextView) activity.findViewById(R.id.drawer_item_text_view)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_view_empty_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.list_view).getVisibility());
        assertTrue(WiFiveService.isRunning);
        // One client: the activity's binding, with the host's own left out.
        assertEquals(1, host.boundClients());

        final RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The options menu is inflated into a RoboMenu, which needs no real window.
        assertEquals(4, menu.size());
    }

    @Test
    public void serviceWithWifiGoesForegroundSendsHeartbeatsAndReleasesAllOnStop() throws Exception {
        new PreferencesManager(app).setName("Ann");
        final DatagramSocket phone = listen();
        host.launch();
        final WiFiveService service = host.getService();

        final JSONObject heartbeat = receive(phone, JSONCreator.TYPE_HI_THERE);
        assertEquals("Ann", heartbeat.getString(JSONCreator.NAME));
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Chatting on this Wi-Fi", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Two locks are held while the service runs, and shutdown's destroy releases both, giving
        // 0.
        assertEquals(2, shadowOf(wifi).getActiveLockCount());

        host.shutdown();
        assertFalse(WiFiveService.isRunning);
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void serviceWithoutWifiPollsThenStopsItself() throws Exception {
        // 0, 0 means there is no Wi-Fi address, so the service started by the launch has nothing
        // to join.
        host.setWifi(0, 0);
        host.launch();
        // Kept before awaiting, because host.getService() turns null once the service stops.
        final WiFiveService service = host.getService();

        // The serves inside await let the service poll and then call stopSelf, which manageService
        // turns into a destroy.
        await(() -> host.getService() == null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(WiFiveService.isRunning);
        // No foreground notification was ever posted while there was no Wi-Fi.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

}
