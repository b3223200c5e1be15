/*
 * Loop thread that receives datagrams from a multicast socket and hands each one to a new
 * HandlePacketsThread. The context passed in must implement ReceiveInterface, and that interface
 * gets every parsed event. To stop, call setKeepRunning(false) and then make the blocking receive
 * return, for example by closing the socket; an IOException after that ends the thread quietly,
 * while one during normal running is rethrown.
 */
package ru.noties.wifive;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class ReceiveThread extends Thread {

    private ReceiveInterface receiveInterface;
    private MulticastSocket socket;
    /**
     * Volatile so that a false value set from another thread is seen by the receive loop.
     */
    private volatile boolean keepRunning = true;

    public ReceiveThread(Context context, MulticastSocket socket) {

        super("ReceiveThread");

        // Throws ClassCastException if the context does not implement ReceiveInterface.
        receiveInterface = (ReceiveInterface) context;
        this.socket = socket;

        if (!keepRunning) {
            keepRunning = true;
        }

    }

    @Override
    public void run() {

        try {

            while (keepRunning) {
                // each packet gets its own buffer, since it is parsed on a separate thread
                final byte[] buff = new byte[8192];
                final DatagramPacket packet = new DatagramPacket(buff, buff.length);
                // Blocks until a datagram arrives; a datagram longer than 8192 bytes is cut to the
                // buffer size, and its JSON then fails to parse.
                socket.receive(packet);
                // One thread per packet, so parsing never delays the next receive, but packets may
                // be handled out of arrival order.
                new HandlePacketsThread(receiveInterface, packet).start();
            }

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported encoding, error: " + e);
        } catch (IOException e) {
            // An exception while stopping is expected and ignored; any other receive failure
            // crashes the thread with an unchecked exception.
            if (keepRunning) {
                throw new RuntimeException("Couldn't receive datagram packet, error: " + e);
            }
        }

    }

    public void setKeepRunning(boolean keepRunning) {
        this.keepRunning = keepRunning;
    }

    /**
     * Callbacks for each parsed packet kind, plus this device's address, which is used to ignore
     * its own hi-there and bye packets.
     */
    public interface ReceiveInterface {
        public void onReceiveHiThere(ActivePeer activePeer);
        public void onReceiveChangeName();
        public void onReceiveMessage(String senderIp, String senderName, String message, long timeStamp);
        public void onReceiveBye(ActivePeer activePeer);
        public InetAddress getMyAddress();
    }

}
