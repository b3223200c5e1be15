/*
 * Launches MainActivity through AndroidHost and prints the action bar title, the drawer header,
 * the state of the log and, when a service is running, its client count and the title and text of
 * its foreground notification. The log line shows the empty view's text while that view is
 * visible, and otherwise the list's row count.
 */
package ru.noties.wifive.host;

import android.app.Notification;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.noties.wifive.MainActivity;
import ru.noties.wifive.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: opens the app as the launcher would, with the host playing Android, and prints what
 * the main screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        final AndroidHost host = new AndroidHost();
        final MainActivity activity = host.launch().get();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Drawer header: " + ((TextView) activity.findViewById(R.id.drawer_item_text_view)).getText());
        final TextView emptyView = (TextView) activity.findViewById(R.id.list_view_empty_view);
        System.out.println("Log: " + (emptyView.getVisibility() == View.VISIBLE ? emptyView.getText()
                : ((ListView) activity.findViewById(R.id.list_view)).getCount() + " messages"));
        // Only a running service has a shadow to read the foreground notification from.
        if (host.getService() != null) {
            final Notification notification = shadowOf(host.getService()).getLastForegroundNotification();
            System.out.println("Service: running, " + host.boundClients() + " client bound");
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        } else {
            System.out.println("Service: not running");
        }

        // Destroys the service and closes the activity so nothing is left running after printing.
        host.shutdown();
    }

}
