/*
 * Parses one received UDP datagram on its own thread and routes it to the receiver callbacks. The
 * payload is decoded as UTF-8 JSON, and its integer type decides the callback: chat messages are
 * passed on with the sender address and the current local time, while hi-there and bye are ignored
 * when they come from this device's own address and otherwise are turned into an ActivePeer.
 * Decoding and JSON errors are only logged, so a bad packet is dropped.
 */
package ru.noties.wifive;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class HandlePacketsThread extends Thread {

    private DatagramPacket packet;
    private ReceiveThread.ReceiveInterface receiveInterface;

    public HandlePacketsThread(ReceiveThread.ReceiveInterface receiveInterface, DatagramPacket packet) {
        super("HandlePacketsThread");
        this.receiveInterface = receiveInterface;
        this.packet = packet;
    }

    @Override
    public void run() {

        try {

            // Only the first getLength bytes hold this datagram; the rest of the 8192-byte buffer
            // is unused.
            final String message = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            final JSONObject jsonObject = new JSONObject(message);
            // A missing or non-integer type throws JSONException and the packet is dropped.
            final int messageType = jsonObject.getInt(JSONCreator.TYPE);

            final InetAddress myAddress = receiveInterface.getMyAddress();
            final InetAddress senderAddress = packet.getAddress();

            // Any other type code, including TYPE_CHANGE_NAME, matches no case and is ignored.
            switch (messageType) {
                case JSONCreator.TYPE_MESSAGE:
                    // Message packets are passed on even when they come from this device's own
                    // address, unlike bye and hi-there; the timestamp is the receiving device's
                    // clock, not the sender's.
                    receiveInterface.onReceiveMessage(senderAddress.toString(), jsonObject.getString(JSONCreator.NAME), jsonObject.getString(JSONCreator.MESSAGE), System.currentTimeMillis());
                    break;
                case JSONCreator.TYPE_BYE:
                    if (!myAddress.equals(senderAddress)) {
                        final ActivePeer leavingPeer = new ActivePeer();
                        leavingPeer.setIp(senderAddress.toString());
                        leavingPeer.setName(jsonObject.getString(JSONCreator.NAME));
                        receiveInterface.onReceiveBye(leavingPeer);
                    }
                    break;
                case JSONCreator.TYPE_HI_THERE:
                    if (!myAddress.equals(senderAddress)) {
                        final ActivePeer newPeer = new ActivePeer();
                        newPeer.setIp(senderAddress.toString());
                        newPeer.setName(jsonObject.getString(JSONCreator.NAME));
                        // Only a joining peer gets a last-update time; a leaving peer is
                        // identified by address and name alone.
                        newPeer.setLastUpdate(System.currentTimeMillis());
                        receiveInterface.onReceiveHiThere(newPeer);
                    }
                    break;
            }

        } catch (UnsupportedEncodingException e) {
            Log.e("METAG", "Unsupported encoding in " + this + " | error: " + e);
        } catch (JSONException e) {
            Log.e("METAG", "JSON Exception in " + this + " | error: " + e);
        }

    }

}
