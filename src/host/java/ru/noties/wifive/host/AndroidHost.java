/*
 * Plays the Android system around the app under Robolectric. It installs a Wi-Fi DhcpInfo, sends
 * Wi-Fi state broadcasts, launches MainActivity and then pumps the main looper through serve.
 * serve alternates manageService with single main-thread tasks, so every start, stop, stopSelf,
 * bind or unbind the app records is acted on before the next task runs. The service instance comes
 * from the host's own binding tagged STARTED. The fields service, startId, clients, unbound and
 * clientIntent carry its lifecycle from one pass to the next. shutdown is meant to come last: it
 * destroys the service, closes every launched activity and drains the looper.
 */
package ru.noties.wifive.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import ru.noties.wifive.MainActivity;
import ru.noties.wifive.WiFiveService;

/**
 * The host: the part of Android that Robolectric leaves out, not part of the app. It gives the
 * device a Wi-Fi state on this machine's loopback and runs WiFiveService as Android would: a
 * startService creates the service and reaches its onStartCommand, and that very instance is the
 * one that MainActivity binds (Robolectric's real bound services give onBind the activity's own
 * intent). As on Android, onUnbind comes when the last client unbinds and onRebind when one binds
 * again, and a stopSelf or stopService destroys the service and tells its bound clients.
 */
public class AndroidHost {

    /** The device's address on the Wi-Fi; with LOOPBACK_NETMASK its broadcast is 127.255.255.255. */
    public static final String OWN_ADDRESS = "127.0.0.1";
    /**
     * Both values are in the little-endian DhcpInfo form that setWifi documents; the constructor
     * and wifiEnabled both install them.
     */
    private static final int LOOPBACK_IP = 0x0100007F;
    private static final int LOOPBACK_NETMASK = 0x000000FF;

    /** The binding that stands for the started state, told apart from the activity's by its identifier. */
    private static final String STARTED = "started";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName component = new ComponentName(app, WiFiveService.class);
    /**
     * Every controller that launch built, kept so shutdown can close the ones still alive.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Set only by the started connection's onServiceConnected and cleared by destroyService; null
     * means no running service.
     */
    private WiFiveService service;
    /**
     * Counts onStartCommand calls over the host's whole life and is never reset, so a restarted
     * service gets ids that continue from the last one.
     */
    private int startId;
    /**
     * The last bind intent seen with MainActivity.MESSENGER; onUnbind and onRebind receive it, as
     * Android hands them the binding intent.
     */
    private Intent clientIntent;
    /**
     * Client count from the previous manageService pass, compared with the current one to catch
     * the changes to and from zero.
     */
    private int clients;
    /**
     * onUnbind's return value; onRebind is called only when it was true.
     */
    private boolean unbound;

    /**
     * The host's own connection, bound with BIND_AUTO_CREATE so Robolectric creates the service;
     * the cast needs onBind to return a WiFiveBinder for this intent.
     */
    private final ServiceConnection started = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((WiFiveService.WiFiveBinder) binder).getService();
        }

        // Left empty: destroyService never calls it for this connection and clears service itself.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public AndroidHost() {
        // Starts with Wi-Fi up on loopback, so a launch without setWifi finds a connection.
        setWifi(LOOPBACK_IP, LOOPBACK_NETMASK);
    }

    /** The DHCP info of the Wi-Fi, little-endian as Android gives it; 0, 0 is no Wi-Fi. */
    public void setWifi(int ipAddress, int netmask) {
        // A fresh DhcpInfo replaces the previous one entirely, so passing 0, 0 makes the app see
        // no Wi-Fi at all.
        final DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ipAddress;
        dhcp.netmask = netmask;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** Wi-Fi comes up on loopback, and the system says so to the app's receiver. */
    public void wifiEnabled() {
        setWifi(LOOPBACK_IP, LOOPBACK_NETMASK);
        // The DHCP info is installed before the broadcast, so the receiver already reads the new
        // address.
        wifiStateChanged(WifiManager.WIFI_STATE_ENABLED);
    }

    public void wifiStateChanged(int state) {
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        // serve runs the receiver and any service start or stop it asks for, so callers see the
        // settled state on return.
        serve();
    }

    /** Opens MainActivity as the launcher does. */
    public ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
    }

    public ActivityController<MainActivity> launch(Intent intent) {
        // create runs only onCreate; the rest of the lifecycle waits until the service started
        // there exists.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        activities.add(controller);
        // the service that onCreate started is running before onStart binds to it
        serve();
        controller.start().postCreate(null).resume().visible();
        // After resume the activity's bind has been recorded; this serve delivers it and counts
        // the new client.
        serve();
        return controller;
    }

    /** The running service, or null. */
    public WiFiveService getService() {
        return service;
    }

    /** The connections bound to the service, the host's own left out. */
    public int boundClients() {
        // With no service every count is 0, which also keeps manageService from calling onUnbind
        // or onRebind on a null service.
        if (service == null) {
            return 0;
        }
        // A copy is taken so the shadow's own list is untouched; dropping started leaves only app
        // clients, e.g. the host plus one activity gives 2 - 1 = 1.
        final List<ServiceConnection> connections = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        connections.remove(started);
        return connections.size();
    }

    /** Runs the main thread's queue, and between two of its tasks what Android does for the service. */
    public void serve() {
        // The do-while manages the service at least once even with an empty queue, and stops after
        // the first pass that finds the looper idle.
        do {
            manageService();
        } while (runOneTask());
    }

    /** Destroys the service, then closes every activity it opened. */
    public void shutdown() {
        // Settles pending starts and stops first, so destroyService sees the final service.
        serve();
        // The service goes before the activities, and idle rather than serve follows, so
        // manageService never acts on the unbinds that closing the activities causes.
        destroyService();
        for (ActivityController<?> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.close();
            }
        }
        idle();
    }

    private void manageService() {
        // A stopSelf is read from the service's shadow; every stopService the app sent is drained,
        // since any one of them is enough to stop it.
        boolean stop = service != null && shadowOf(service).isStoppedBySelf();
        while (shadowOf(app).getNextStoppedService() != null) {
            stop = true;
        }
        // The stop is applied before new starts, so a stop and a start in the same pass leave a
        // fresh service.
        if (stop) {
            destroyService();
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // bindService is recorded here too: the activity's bind carries its messenger
            if (intent.hasExtra(MainActivity.MESSENGER)) {
                clientIntent = intent;
            } else if (!STARTED.equals(intent.getIdentifier())) {
                startService(intent);
            }
        }
        // Clients dropping from some to none is the last unbind, and rising from none after a true
        // onUnbind is a rebind. Example: the only client unbinds, 1 to 0, so onUnbind runs; a
        // later bind, 0 to 1, calls onRebind only if that returned true.
        final int bound = boundClients();
        if (bound == 0 && clients > 0) {
            unbound = service.onUnbind(clientIntent);
        } else if (bound > 0 && clients == 0 && unbound) {
            service.onRebind(clientIntent);
        }
        clients = bound;
    }

    private void startService(Intent intent) {
        // The first start creates the service by binding with STARTED; idle runs the connection
        // callback that fills service.
        if (service == null) {
            app.bindService(new Intent(app, WiFiveService.class).setIdentifier(STARTED), started, Context.BIND_AUTO_CREATE);
            idle();
        }
        // Each start gets the next id, e.g. 1, 2, 3 even across restarts, with flags 0.
        service.onStartCommand(intent, 0, ++startId);
    }

    private void destroyService() {
        if (service == null) {
            return;
        }
        // Iterates over a copy because unbindService changes the shadow's list; app clients are
        // told through onServiceDisconnected, the host's own connection is not.
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            app.unbindService(connection);
            if (connection != started) {
                connection.onServiceDisconnected(component);
            }
        }
        // Resetting clients and unbound keeps the next service from getting onUnbind or onRebind
        // for the old service's clients.
        service = null;
        clients = 0;
        unbound = false;
        idle();
    }

    private static boolean runOneTask() {
        // Returns whether a task ran, which is what ends serve's loop.
        if (shadowOf(Looper.getMainLooper()).isIdle()) {
            return false;
        }
        shadowOf(Looper.getMainLooper()).runOneTask();
        return true;
    }

    private static void idle() {
        // Runs every queued main-thread task without managing the service in between, unlike
        // serve.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
