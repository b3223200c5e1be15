/*
 * Runs the local-network chat as a foreground service. It works out this device's address and the
 * subnet broadcast address, waits for them if needed, then opens multicast sockets, starts a
 * receive thread and two timers. One timer announces this device every five seconds, and the other
 * ages peers by how long ago they last announced. ReceiveThread callbacks add, refresh and drop
 * peers and store messages through DataSource. A bound activity hears of changes only as Message
 * codes sent through the Messenger it passed when binding.
 */
package ru.noties.wifive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class WiFiveService extends Service implements ReceiveThread.ReceiveInterface {
	
	public static final int PORT = 22198;
	private static final int CONNECTION_TIMER_REPEAT = 1500;
	
	public static boolean isRunning = false;
	
	/**
	 * Ages are compared in checkActivePeers: a peer that has been silent for more than 5 s is
	 * shown half connected, for more than 10 s almost disconnected, and for more than 15 s it is
	 * dropped.
	 */
	private static final long INACTIVE_FIRST = 5000;
	private static final long INACTIVE_SECOND = 10000;
	private static final long INACTIVE_THIRD = 15000;
	
	/**
	 * The first peer check runs 1157 ms after initialisation and then every 15 s, the same span as
	 * INACTIVE_THIRD, so a silent peer is dropped between 15 and 30 s after it was last heard.
	 */
	public static final long CHECK_ALIVE_DELAY = 1157;
	public static final long CHECK_ALIVE_PERIOD = 15000;
	
	public static final long PERIOD = 5000;
	private Timer timer;
	private Timer checkPeersTimer;
	private Timer connectionTimer;
	private PreferencesManager preferencesManager;
	
	private NotificationManager notificationManager;
	
	private MulticastSocket sendSocket;
	private MulticastSocket receiveSocket;
	
	private ReceiveThread receiveThread;
	
	
	private WiFiveBinder binder = new WiFiveBinder();
	
	private Messenger activityMessenger;
	
	private WifiManager manager;
	private MulticastLock lock;
	private InetAddress myAddress;
	private InetAddress senderAddress;
	
	private WifiLock wifiLock;
	
	/**
	 * Both this set and activePeersStatus are touched from the receive thread, the peer timer and
	 * binder callers, so every access goes through synchronized methods.
	 */
	private Set<ActivePeer> activePeers = new HashSet<ActivePeer>();
	private Map<String, Integer> activePeersStatus = new HashMap<String, Integer>();
	private Iterator<ActivePeer> activePeerIterator; 
	
	private DataSource dataSource;
	
	private boolean couldInitialize = false;
	
	private int connectionAttemps = 0;
	
	@Override
	public IBinder onBind(Intent intent) {
		if(intent != null) {
			activityMessenger = intent.getParcelableExtra(MainActivity.MESSENGER);
		}
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind rather than onBind on the next bind, which
		// is why onRebind also reads the Messenger extra.
		activityMessenger = null;
		return true;
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		if(intent != null) {
			activityMessenger = intent.getParcelableExtra(MainActivity.MESSENGER);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		preferencesManager = new PreferencesManager(this);
		manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		lock = manager.createMulticastLock("MulticastWiFiveLock");
		lock.setReferenceCounted(false);
		wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "WiFiveLock");
		wifiLock.setReferenceCounted(false);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// A service that is still polling for Wi-Fi stops polling, so it never initialises after this.
		if(connectionTimer != null) {
			connectionTimer.cancel();
		}
		
		if(couldInitialize) {

			timer.cancel();
			
			checkPeersTimer.cancel();
			
			// The bye goes out before the sockets close, so the other phones drop this peer at once.
			final SendThread byeThread = new SendThread(sendSocket, senderAddress, JSONCreator.TYPE_BYE, preferencesManager.getName(), null);
			byeThread.start();
			try {
				// Joining blocks the main thread until the send returns, so the socket is still
				// open while the bye goes out.
				byeThread.join();
			} catch (InterruptedException e) {
				Log.e("METAG", "Interrupted while saying bye, error: " + e);
			}
			
			// Closing the receive socket makes a blocked receive call throw, so the receive thread
			// is not left waiting for a packet after its flag is cleared.
			receiveThread.setKeepRunning(false);
			
			receiveSocket.close();
			receiveSocket.disconnect();
			
			sendSocket.close();
			sendSocket.disconnect();
			
			lock.release();
			
			wifiLock.release();
			
			dataSource.closeDataBaseConnection();
			
		}
		
		isRunning = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		getBroadcastAddress();
        checkConnection();

		return START_STICKY;
	}
	
	/**
	 * When the addresses are not ready, this polls every 1500 ms and raises connectionAttemps on
	 * each failed tick. Ticks at 1.5, 3, 4.5 and 6 s can still initialise. The tick at 7.5 s finds
	 * the count at 4, gives up and stops the service.
	 */
	private void checkConnection() {
		if(!isWiFiConnected()) {
			connectionTimer = new Timer();
			connectionTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					if(connectionAttemps < 4) {
						if(isWiFiConnected()) {
							startInitialisation();
							connectionTimer.cancel();
						} else {
							connectionAttemps++;
						}
					} else {
						wiFiNotActive();
						connectionTimer.cancel();
					}
				}
			}, CONNECTION_TIMER_REPEAT, CONNECTION_TIMER_REPEAT);
		} else {
			startInitialisation();
		}
	}
	
	private void startInitialisation() {
		try {
			// The receive socket binds PORT, and the send socket takes any free port. A failure is
			// rethrown unchecked, and couldInitialize stays false.
			sendSocket = new MulticastSocket();
			receiveSocket = new MulticastSocket(WiFiveService.PORT);
			InetAddress group = InetAddress.getByName("224.0.0.10");
			receiveSocket.joinGroup(group);
			sendSocket.joinGroup(group);
		} catch (SocketException e) {
			throw new RuntimeException("Couldn't bind receive socket, error: " + e);
		} catch (IOException e) {
			throw new RuntimeException("Couldn't bind send socket, error: " + e);
		}
		
		dataSource = DataSource.getInstance();
		dataSource.openDataBaseConnection(this);
		
		// The multicast lock lets the Wi-Fi driver pass multicast and broadcast packets to this
		// app, and the Wi-Fi lock keeps the radio on. Both were made non-reference-counted in
		// onCreate, so the single release of each in onDestroy frees it.
		lock.acquire();
		wifiLock.acquire();
		
		receiveThread = new ReceiveThread(this, receiveSocket);
		receiveThread.setPriority(Thread.MAX_PRIORITY);
		receiveThread.start();
		
		startForegroundHelper();
		
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				sendMessage(JSONCreator.TYPE_HI_THERE, preferencesManager.getName(), "");
			}
		}, 0 , PERIOD);
		
		checkPeersTimer = new Timer();
		checkPeersTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				checkActivePeers();
			}
		}, CHECK_ALIVE_DELAY, CHECK_ALIVE_PERIOD);
		
		// These flags are set last, so a failure above leaves both false and onDestroy skips the
		// teardown.
		couldInitialize = true;
		isRunning = true;
	}
	
	private void wiFiNotActive() {

		stopSelf();
		
	}

	/**
	 * Each call starts a new thread, so callers never block on the socket. With a null
	 * senderAddress the thread sends nothing.
	 */
	public void sendMessage(int type, String name, String message) {
		new SendThread(sendSocket, senderAddress, type, name, message).start();
	}
	
	private void getBroadcastAddress() {
		DhcpInfo dhcp = manager.getDhcpInfo();
		int ipAddress = dhcp.ipAddress;
		if(ipAddress != 0) {
			// device has connected to the router.
			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			byte[] ipQuads = new byte[4];
			for (int k = 0; k < 4; k++) {
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
				ipQuads[k] = (byte) ((ipAddress >> k * 8) & 0xFF);
			}
			try {
				myAddress = InetAddress.getByAddress(ipQuads);
				senderAddress = InetAddress.getByAddress(quads);
			} catch (UnknownHostException e) {
				myAddress = null;
				senderAddress = null;
				this.stopSelf();
			}
		} else {
			//can be a tethering
			try {
				Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
				while(networkInterfaces.hasMoreElements()) {
					NetworkInterface networkInterface = networkInterfaces.nextElement();
					if(networkInterface.getName().contains("ap")) {
						Enumeration<InetAddress> addr = networkInterface.getInetAddresses();
						while(addr.hasMoreElements()) {
							InetAddress nextElement = addr.nextElement();
							if(!nextElement.isMulticastAddress()) {
								String addrStr = nextElement.toString();
								int lastIndexOf = addrStr.lastIndexOf(".");
								if(lastIndexOf != -1) {
									myAddress = nextElement;
									final String senderAddressString = addrStr.substring(1, lastIndexOf) + ".255";
									// Resolving a literal needs no lookup, but because it runs on
									// its own thread, senderAddress may still be null when
									// checkConnection first tests it.
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											try {
												senderAddress = InetAddress.getByName(senderAddressString);
											} catch (UnknownHostException e) {
												senderAddress = null;
												myAddress = null;
												stopSelf();
											}
										}
									}).start();
									
									break;
								}
							}
						}
					}
				}
			} catch (SocketException e) {
				Log.e("METAG", "SocketException, tethering, error: " + e);
				stopSelf();
			}
		}
	}
	
	public class WiFiveBinder extends Binder {
		public WiFiveService getService() {
			return WiFiveService.this;
		}
	}
	
	/**
	 * Each peer is aged against one clock reading. A peer last heard 12 s ago is above
	 * INACTIVE_SECOND but not INACTIVE_THIRD, so it is marked almost disconnected. Past 15 s it is
	 * removed through the iterator, which avoids a concurrent-modification error. The drawer
	 * update is sent even when the set is empty.
	 */
	private synchronized void checkActivePeers() {
		if(activePeers.size() != 0) {
			activePeerIterator = activePeers.iterator();
			ActivePeer activePeer;
			long nowTime = System.currentTimeMillis();
			long diffTime;
			while(activePeerIterator.hasNext()) {
				activePeer = activePeerIterator.next();
				diffTime = nowTime - activePeer.getLastUpdate();
				if(diffTime > INACTIVE_THIRD) {
					activePeerIterator.remove();
					activePeersStatus.remove(activePeer.getIp());
					continue;
				} else if(diffTime > INACTIVE_SECOND) {
					activePeersStatus.put(activePeer.getIp(), R.drawable.ic_almost_disconnected);
					continue;
				} else if(diffTime > INACTIVE_FIRST) {
					activePeersStatus.put(activePeer.getIp(), R.drawable.ic_half_connected);
					continue;
				} else {
					activePeersStatus.put(activePeer.getIp(), R.drawable.ic_connected);
				}
			}
		}
		sendMessageToActivity(MainActivity.MES_UPDATE_DRAWER_ADAPTER);
	}

	@Override
	public synchronized void onReceiveHiThere(ActivePeer person) {
		// HashSet.add keeps the existing element when an equal one is present, so the remove and
		// add below swap in the newly received object and, with it, its newer last-update time.
		boolean addPeer = activePeers.add(person);
		if(addPeer) {
			dataSource.addMessage("System", getResources().getString(R.string.chat_new_user), person.getName(), System.currentTimeMillis());
			sendMessageToActivity(MainActivity.MES_UPDATE_ADAPTER);
		} else {
			activePeers.remove(person);
			activePeers.add(person);
		}
		sendMessageToActivity(MainActivity.MES_UPDATE_DRAWER_ADAPTER);
	}
	
	@Override
	public synchronized void onReceiveBye(ActivePeer person) {
		boolean remove = activePeers.remove(person);
		activePeersStatus.remove(person.getIp());
		if(remove) {
			dataSource.addMessage("System", "user", person.getName() + " left", System.currentTimeMillis());
			sendMessageToActivity(MainActivity.MES_UPDATE_DRAWER_ADAPTER);
			sendMessageToActivity(MainActivity.MES_UPDATE_ADAPTER);
		}
	}

	@Override
	public synchronized void onReceiveMessage(String senderIp, String senderName, String message, long messageTime) {
		dataSource.addMessage(senderIp, senderName, message, messageTime);
		sendMessageToActivity(MainActivity.MES_UPDATE_ADAPTER);
        // The stored message is saved either way; the notification appears only while the main
        // screen is not visible.
        if(!MainActivity.isActivityShowing) {
            showNotification();
        }
	}
	
	@Override
	public synchronized void onReceiveChangeName() {
	}
	
	@Override
	public InetAddress getMyAddress() {
		return myAddress;
	}
	
	//public API
	public synchronized ArrayList<ActivePeer> getActivePeers() {
		return new ArrayList<ActivePeer>(activePeers);
	}
	
	public synchronized int getConnectionStatus(String ip) {
		// An IP with no status yet, such as one heard before the first peer check, reads as
		// connected.
		return activePeersStatus.containsKey(ip) ? activePeersStatus.get(ip) : R.drawable.ic_connected;
	}

	private void sendMessageToActivity(int what) {
		// Read once, since onUnbind may clear the field on the main thread meanwhile.
		final Messenger messenger = activityMessenger;
		if(messenger != null) {
			try {
				Message message = Message.obtain();
				message.what = what;
				messenger.send(message);
			} catch (RemoteException e) {
				Log.e("METAG", "Couldn't send message to activity, error: " + e);
			}
		}
	}
	
	private void startForegroundHelper() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		
		Notification notification = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_stat_path3426)
		.setAutoCancel(false)
		.setContentTitle(getResources().getString(R.string.app_name))
		.setContentText(getResources().getString(R.string.notification_text_foreground))
		.setContentIntent(pendingIntent).build();
		startForeground(1, notification);
	}
	
	public boolean isWiFiConnected() {
		return myAddress != null && senderAddress != null;
	}

	private void showNotification() {
        Intent notifIntent = new Intent(this, MainActivity.class);
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_stat_path3426)
        .setAutoCancel(true)
        .setContentText(getResources().getString(R.string.notification_new_message))
        .setContentTitle(getResources().getString(R.string.app_name))
        .setDefaults(NotificationCompat.DEFAULT_ALL)
        .setContentIntent(pendingIntent);
        notificationManager.notify(3, builder.build());
	}
	
}
