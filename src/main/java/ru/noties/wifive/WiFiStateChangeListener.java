/*
 * Reacts to Wi-Fi state broadcasts. When Wi-Fi is on and either the main screen is visible or
 * autostart is set, it starts the chat service if it is not yet running and then broadcasts a bind
 * request. When Wi-Fi is turning off or is off, it stops a running service.
 */
package ru.noties.wifive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class WiFiStateChangeListener extends BroadcastReceiver {
	
	public static final String IS_ENABLED = "is_enabled";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null) {
			return;
		}
		
		// A missing extra yields 99, which matches no case below, so the broadcast is ignored.
		int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 99);
		
		switch(state) {
		
			case WifiManager.WIFI_STATE_ENABLED:
				PreferencesManager preferencesManager = new PreferencesManager(context);
				if(MainActivity.isActivityShowing || preferencesManager.getAutostart()) {
					if(!WiFiveService.isRunning) {
						Intent serviceIntent = new Intent(context, WiFiveService.class);
						serviceIntent.putExtra(IS_ENABLED, true);
						context.startService(serviceIntent);
					}
					// Sent whether the service was just started or was already running.
					Intent bindIntent = new Intent(MainActivity.DO_BIND);
					bindIntent.putExtra(MainActivity.BIND_SERVICE, true);
					context.sendBroadcast(bindIntent);
				}
				break;
				
			case WifiManager.WIFI_STATE_ENABLING:
				break;
				
			case WifiManager.WIFI_STATE_DISABLED:
				stopService(context);
				break;
			
			case WifiManager.WIFI_STATE_DISABLING:
				stopService(context);
				break;
				
			case WifiManager.WIFI_STATE_UNKNOWN:
				break;
		}
		
	}
	
	private void stopService(Context context) {
		if(WiFiveService.isRunning) {
			context.stopService(new Intent(context, WiFiveService.class));
		}
	}

}
