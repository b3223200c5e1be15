/*
 * Drives the chat from end to end. Messages typed in MainActivity are caught by a listening
 * socket, and datagrams from other loopback addresses have to appear in the log, the drawer and
 * the notifications. Wi-Fi broadcasts have to start and stop the service. Two tests bypass the
 * sockets: one hands peers straight to the service's onReceiveHiThere, the other runs
 * HandlePacketsThread on the test thread with hand-made packets.
 */
package ru.noties.wifive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import ru.noties.wifive.host.AndroidHost;

/**
 * Send, receive, peers, bye and Wi-Fi changes, with other phones on 127.0.0.2 and 127.0.0.3.
 */
public class ChatTest extends AppTest {

    private static void sendFromInput(MainActivity activity, String text) {
        input(activity).setText(text);
        activity.findViewById(R.id.button_send).performClick();
    }

    @Test
    public void sendBroadcastsTheMessageWithTheNameAndItsEchoShowsInTheLog() throws Exception {
        new PreferencesManager(app).setName("Ann");
        final DatagramSocket phone = listen();
        final MainActivity activity = host.launch().get();

        // Input that is only whitespace has to do nothing: the text stays and no dialog opens.
        sendFromInput(activity, "   ");
        assertEquals("   ", input(activity).getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        sendFromInput(activity, "hello");
        // Waits for a message datagram; heartbeats that arrive first are skipped by receive.
        final JSONObject message = receive(phone, JSONCreator.TYPE_MESSAGE);
        assertEquals("Ann", message.getString(JSONCreator.NAME));
        assertEquals("hello", message.getString(JSONCreator.MESSAGE));
        assertEquals("", input(activity).getText().toString());
        // The row comes from the app's own broadcast coming back, so it needs await rather than an
        // immediate check.
        await(() -> log(activity).getCount() == 1);
        assertEquals("Ann", text(row(activity, 0), R.id.adapter_item_name));
        assertEquals("hello", text(row(activity, 0), R.id.tv_message));
        assertEquals(View.VISIBLE, log(activity).getVisibility());
    }

    @Test
    public void receivedMessagesShowWithSmileysAlternatingRowsAndANotificationWhenHidden() throws Exception {
        final ActivityController<MainActivity> controller = host.launch();
        final MainActivity activity = controller.get();

        // The smiley code sits after the three characters of "hi ", so its image span is checked
        // at offsets 3 to 5.
        send("127.0.0.2", "{\"type\":10,\"name\":\"Bob\",\"message\":\"hi =) there\"}");
        await(() -> log(activity).getCount() == 1);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification checked at the end has to be absent while the activity is resumed; it
        // appears only for a message that arrives after pause.
        assertNull(shadowOf(notifications).getNotification(3));
        controller.pause();
        send("127.0.0.3", "{\"type\":10,\"name\":\"Cy\",\"message\":\"yo\"}");
        await(() -> log(activity).getCount() == 2);

        final View first = row(activity, 0);
        assertEquals("Bob", text(first, R.id.adapter_item_name));
        assertFalse(text(first, R.id.adapter_item_time).isEmpty());
        final Spanned message = (Spanned) ((TextView) first.findViewById(R.id.tv_message)).getText();
        final ImageSpan[] smileys = message.getSpans(0, message.length(), ImageSpan.class);
        assertEquals(1, smileys.length);
        assertEquals(3, message.getSpanStart(smileys[0]));
        assertEquals(5, message.getSpanEnd(smileys[0]));
        // Row 0 and row 1 have to use different backgrounds, the even colour first and then the
        // odd one.
        assertEquals(activity.getResources().getColor(R.color.even_adapter_item),
                ((ColorDrawable) first.findViewById(R.id.adapter_item_parent).getBackground()).getColor());
        assertEquals(activity.getResources().getColor(R.color.odd_adapter_item),
                ((ColorDrawable) row(activity, 1).findViewById(R.id.adapter_item_parent).getBackground()).getColor());
        assertEquals("New message", shadowOf(shadowOf(notifications).getNotification(3)).getContentText());
    }

    @Test
    public void heartbeatsAddAPeerAndAByeRemovesItWithItsName() throws Exception {
        final MainActivity activity = host.launch().get();
        final ListView drawer = (ListView) activity.findViewById(R.id.drawer_list_view);

        // This datagram adds the sender as a peer and writes a system row to the log.
        send("127.0.0.2", "{\"type\":40,\"name\":\"Bob\"}");
        await(() -> drawer.getAdapter().getCount() == 1);
        final View peer = drawer.getAdapter().getView(0, null, drawer);
        assertEquals("Bob", text(peer, R.id.drawer_item_text_view));
        assertEquals(R.drawable.ic_connected,
                shadowOf(((ImageView) peer.findViewById(R.id.drawer_item_image_view)).getDrawable()).getCreatedFromResId());
        await(() -> log(activity).getCount() == 1);
        final Spanned system = (Spanned) ((TextView) row(activity, 0).findViewById(R.id.adapter_item_name)).getText();
        assertEquals("System: new user", system.toString());
        // Only the first six characters, the word System, carry the underline.
        assertEquals(1, system.getSpans(0, 6, UnderlineSpan.class).length);
        assertEquals("Bob", text(row(activity, 0), R.id.tv_message));

        // The bye comes from the same source address, so ip-only equality finds and removes the
        // peer the heartbeat added.
        send("127.0.0.2", "{\"type\":20,\"name\":\"Bob\"}");
        await(() -> drawer.getAdapter().getCount() == 0 && log(activity).getCount() == 2);
        assertEquals("Bob left", text(row(activity, 1), R.id.tv_message));
    }

    @Test
    public void stoppingSaysByeWithTheNameBeforeTheSocketsClose() throws Exception {
        new PreferencesManager(app).setName("Ann");
        final DatagramSocket phone = listen();
        host.launch();

        // The disabling broadcast stops the service; the bye is read only after the service is
        // gone, which shows it was sent before the sockets closed.
        host.wifiStateChanged(WifiManager.WIFI_STATE_DISABLING);

        assertNull(host.getService());
        assertFalse(WiFiveService.isRunning);
        assertEquals("Ann", receive(phone, JSONCreator.TYPE_BYE).getString(JSONCreator.NAME));
    }

    @Test
    public void withoutServiceSendAsksToTurnOnWifiOnceAndRebindsWhenItComesUp() throws Exception {
        final MainActivity activity = host.launch().get();
        // The disabled broadcast stops the service, leaving the activity without one.
        host.wifiStateChanged(WifiManager.WIFI_STATE_DISABLED);
        assertNull(host.getService());

        sendFromInput(activity, "hello");
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wi-Fi is not active. Turn it on?", shadowOf(dialog).getMessage().toString());
        // Accepting turns Wi-Fi on through WifiManager, but the host sends no state broadcast, so
        // the next send finds Wi-Fi enabled and still no service: a toast, no dialog, and the text
        // kept.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertTrue(wifi.isWifiEnabled());
        // Clears the recorded dialog so the null check below proves that no second dialog opened.
        ShadowAlertDialog.reset();
        sendFromInput(activity, "hello");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No Wi-Fi connection", ShadowToast.getTextOfLatestToast());
        assertEquals("hello", input(activity).getText().toString());

        // The enabled broadcast starts the service again, and the activity has to bind to it,
        // which makes one client.
        host.wifiEnabled();
        assertTrue(WiFiveService.isRunning);
        assertEquals(1, host.boundClients());
        sendFromInput(activity, "hello");
        assertEquals("", input(activity).getText().toString());
        await(() -> log(activity).getCount() == 1);
    }

    @Test
    public void wifiEnabledStartsTheServiceOnlyWithTheActivityShowingOrAutostart() {
        final PreferencesManager preferences = new PreferencesManager(app);
        // With autostart off and no activity launched, the enabled broadcast must not start the
        // service; with autostart on, the same broadcast has to start it.
        preferences.setAutostart(false);
        host.wifiEnabled();
        assertNull(host.getService());

        preferences.setAutostart(true);
        host.wifiEnabled();
        assertTrue(WiFiveService.isRunning);
    }

    @Test
    public void peerCheckMarksQuietPeersAndDropsThemAfter15Seconds() throws Exception {
        host.wifiEnabled();
        final WiFiveService service = host.getService();
        final long now = System.currentTimeMillis();
        final String[] ips = {"/127.0.0.2", "/127.0.0.3", "/127.0.0.4", "/127.0.0.5"};
        // Ages of 1, 6.5, 11.5 and 16.5 seconds, one for each status the assertions expect, the
        // oldest beyond the 15 s in the test's name.
        final long[] ages = {1000, 6500, 11500, 16500};
        for (int i = 0; i < ips.length; i++) {
            service.onReceiveHiThere(peer(ips[i], now - ages[i]));
        }

        // Waits for the periodic check to drop the oldest peer before the other statuses are read.
        await(() -> service.getActivePeers().size() == 3);
        assertEquals(R.drawable.ic_connected, service.getConnectionStatus(ips[0]));
        assertEquals(R.drawable.ic_half_connected, service.getConnectionStatus(ips[1]));
        assertEquals(R.drawable.ic_almost_disconnected, service.getConnectionStatus(ips[2]));
        // A peer with time 0 serves only as a lookup key, since equality uses the ip alone.
        assertFalse(service.getActivePeers().contains(peer(ips[3], 0)));
    }

    private static ActivePeer peer(String ip, long lastUpdate) {
        final ActivePeer peer = new ActivePeer();
        peer.setIp(ip);
        peer.setName("peer " + ip);
        peer.setLastUpdate(lastUpdate);
        return peer;
    }

    @Test
    public void packetsFromTheOwnAddressOrNotJsonOrWithoutAKeyAreDropped() throws Exception {
        host.launch();
        final WiFiveService service = host.getService();
        // The host's Wi-Fi address, so packets from it count as the device's own.
        final InetAddress own = InetAddress.getByName(AndroidHost.OWN_ADDRESS);
        final InetAddress other = InetAddress.getByName("127.0.0.2");
        // The heartbeat and the bye from the own address leave the peers alone; only the other
        // address's heartbeat adds one, and its system row is the single stored row checked below.
        handle(service, own, "{\"type\":40,\"name\":\"me\"}");
        handle(service, other, "{\"type\":40,\"name\":\"Bob\"}");
        handle(service, own, "{\"type\":20,\"name\":\"me\"}");
        assertEquals(1, service.getActivePeers().size());

        // Malformed input: not JSON, no type, a message with no text, a heartbeat with no name;
        // none of them adds a peer or a row.
        handle(service, other, "not json");
        handle(service, other, "{\"name\":\"Bob\",\"message\":\"no type\"}");
        handle(service, other, "{\"type\":10,\"name\":\"Bob\"}");
        handle(service, other, "{\"type\":40}");
        assertEquals(1, service.getActivePeers().size());
        assertEquals(1, storedRows());

        // A message from the own address is still stored, since it is the app's echo of its own
        // send.
        handle(service, own, "{\"type\":10,\"name\":\"me\",\"message\":\"echo\"}");
        assertEquals(2, storedRows());
    }

    private static void handle(WiFiveService service, InetAddress from, String json) {
        // getBytes uses the platform charset, unlike the UTF-8 in AppTest.send; this JSON is plain
        // ASCII, so both encodings agree.
        final byte[] data = json.getBytes();
        final DatagramPacket packet = new DatagramPacket(data, data.length, from, WiFiveService.PORT);
        // run, not start, so the packet is handled on the test thread before the next assertion.
        new HandlePacketsThread(service, packet).run();
    }

}
