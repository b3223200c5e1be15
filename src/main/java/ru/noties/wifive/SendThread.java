/*
 * Sends one chat datagram off the caller's thread. The constructor builds the JSON text through
 * JSONCreator, and run encodes it as UTF-8 and sends it once to the given address on
 * WiFiveService.PORT. With a null address run does nothing, and encoding or send failures are only
 * logged, so the caller never learns of them.
 */
package ru.noties.wifive;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class SendThread extends Thread {
	
	private MulticastSocket socket;
	private InetAddress inetAddress;
	private String message;
	
	public SendThread(MulticastSocket socket, InetAddress inetAddress, int type, String name, String message) {
		super("SendThread");
		this.message = JSONCreator.createMessage(type, name, message);
		this.socket = socket;
		this.inetAddress = inetAddress;
	}

	@Override
	public void run() {
		if(inetAddress != null) {
            try {
                byte buf[] = message.getBytes("UTF-8");
                DatagramPacket p = new DatagramPacket(buf, buf.length, inetAddress, WiFiveService.PORT);
                socket.send(p);

            } catch (UnsupportedEncodingException e) {
                Log.e("METAG", "Unsupported encoding, error: " + e);
            } catch (IOException e) {
                Log.e("METAG", "Couldn't send datagram packet, error: " + e);
            }
		}
		
	}
	
}
