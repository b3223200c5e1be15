/*
 * Exercises MainActivity's secondary interactions and the two other screens under AndroidHost:
 * drawer and name taps, the smiley bar, shared text, the clear and exit dialogs, back handling,
 * background running, settings and about. The helpers drive what Robolectric does not run on its
 * own. animate steps the drawer's slide frame by frame, fling sends a three-event touch gesture,
 * answer clicks a dialog button, and open builds the activity that a startActivity asked for.
 * Several tests loop over a preference value, launching a new activity each round on the same
 * host.
 */
package ru.noties.wifive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.time.Duration;

/**
 * The drawer and names, smileys, share, clear, back, exit, settings and about.
 */
public class ScreensTest extends AppTest {

    /**
     * Shares the app's stored settings, so values set here are what the launched screens and the
     * service read.
     */
    private final PreferencesManager preferences = new PreferencesManager(app);

    /** Lets the drawer's slide run its frames to the end. */
    private static void animate(DrawerLayout drawerLayout) {
        // 60 frames of 16 ms, about a second, long enough for the slide to finish; computeScroll
        // moves the drawer's scroller each frame because no display drives it.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawerLayout.computeScroll();
        }
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /** Opens the screen that the last startActivity asked for. */
    private static <T extends android.app.Activity> T open(Class<T> screen, android.app.Activity from) {
        // Takes the next started intent, so each call sees the following one; the component check
        // fails at once if another screen was requested.
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible in one call.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void fling(View view, float fromY, float toY) {
        // All three events share one down time, with the move at the midpoint and 10 ms between
        // events, making a short, fast gesture.
        final long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void tappingAPeerOrAnotherNameInTheLogPutsItIntoTheInputAndClosesTheDrawer() throws Exception {
        preferences.setName("Ann");
        final MainActivity activity = host.launch().get();
        final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        final ListView drawer = (ListView) activity.findViewById(R.id.drawer_list_view);
        send("127.0.0.2", "{\"type\":40,\"name\":\"Bob\"}");
        // The heartbeat adds one drawer row and one system log row, and both are awaited.
        await(() -> drawer.getAdapter().getCount() == 1 && log(activity).getCount() == 1);

        drawerLayout.openDrawer(GravityCompat.START);
        animate(drawerLayout);
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));
        input(activity).setText("hi");
        // Tapping the peer puts its name in front of the existing text and closes the drawer,
        // which is checked after the slide has run.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        animate(drawerLayout);
        assertEquals("2 Bob: hi", input(activity).getText().toString());
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));

        send("127.0.0.2", "{\"type\":10,\"name\":\"Bob\",\"message\":\"yo\"}");
        // A message from the own address stands for this device's own row.
        send("127.0.0.1", "{\"type\":10,\"name\":\"Ann\",\"message\":\"me\"}");
        await(() -> log(activity).getCount() == 3);
        input(activity).setText("");
        // Rows 1 and 2 are the peer's message and the own one; after tapping both only the peer's
        // prefix is left, so a tap on one's own name changes nothing.
        for (int i = 1; i < 3; i++) {
            row(activity, i).findViewById(R.id.adapter_item_name).performClick();
        }
        assertEquals("2 Bob: ", input(activity).getText().toString());
    }

    @Test
    public void smileyButtonAndFlingsToggleTheBarAndASmileyIsAnImageThatOneBackspaceRemoves() {
        final MainActivity activity = host.launch().get();
        final View bar = activity.findViewById(R.id.horizontal_smileys);
        assertEquals(View.GONE, bar.getVisibility());

        activity.findViewById(R.id.show_smileys).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        activity.findViewById(R.id.show_smileys).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        // Upward moves decrease y: a 50 px move leaves the bar hidden, a 300 px one shows it, and
        // a 300 px move downward hides it again.
        fling(input(activity), 400, 350);
        assertEquals(View.GONE, bar.getVisibility());
        fling(input(activity), 400, 100);
        assertEquals(View.VISIBLE, bar.getVisibility());
        fling(input(activity), 100, 400);
        assertEquals(View.GONE, bar.getVisibility());

        input(activity).setText("a");
        input(activity).setSelection(1);
        // With the cursor after "a", the smiley inserts its code there as one image span over the
        // three code characters, offsets 1 to 4.
        activity.findViewById(R.id.smiley_08).performClick();
        final Editable text = input(activity).getText();
        assertEquals("ao_O", text.toString());
        final ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(1, text.getSpanStart(spans[0]));
        assertEquals(4, text.getSpanEnd(spans[0]));
        // Deleting only the last code character removes the whole smiley, leaving "a".
        text.delete(3, 4);
        assertEquals("a", text.toString());
    }

    @Test
    public void sharedTextOpensTheAppWithItInTheInput() {
        final Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // The component is resolved from the manifest, so the launch goes to whichever activity
        // handles text shares.
        share.setComponent(app.getPackageManager().resolveActivity(share, 0).activityInfo.getComponentName());
        assertEquals("look", input(host.launch(new Intent(share).putExtra(Intent.EXTRA_TEXT, "look")).get()).getText().toString());
        // A share that carries only a subject leaves the input empty.
        assertEquals("", input(host.launch(new Intent(share).putExtra(Intent.EXTRA_SUBJECT, "s")).get()).getText().toString());
    }

    @Test
    public void clearChatAsksThenEmptiesTheLogAndTheTable() throws Exception {
        final MainActivity activity = host.launch().get();
        send("127.0.0.2", "{\"type\":10,\"name\":\"Bob\",\"message\":\"yo\"}");
        await(() -> log(activity).getCount() == 1);

        shadowOf(activity).clickMenuItem(R.id.menu_clear_chat);
        assertEquals("Clear the chat log?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        // serve runs what the answer queued before the table is counted.
        host.serve();
        assertEquals(1, storedRows());
        shadowOf(activity).clickMenuItem(R.id.menu_clear_chat);
        answer(AlertDialog.BUTTON_POSITIVE);
        host.serve();
        // The adapter is empty right after the confirm, while the table and the empty view change
        // later and are awaited.
        assertEquals(0, log(activity).getAdapter().getCount());
        await(() -> storedRows() == 0 && activity.findViewById(R.id.list_view_empty_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void backClosesTheDrawerThenTheSmileysThenLeaves() {
        final MainActivity activity = host.launch().get();
        final DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START);
        animate(drawerLayout);
        activity.findViewById(R.id.show_smileys).performClick();

        // The first back closes the drawer, the second hides the smileys, and only the third
        // finishes the activity.
        activity.onBackPressed();
        animate(drawerLayout);
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.horizontal_smileys).getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.horizontal_smileys).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitStopsTheServiceClearsTheLogOnlyWhenSetAndFinishes() throws Exception {
        // Two rounds on the same host: the first keeps the log and the second clears it, and both
        // stop the service and finish the activity.
        for (boolean clear : new boolean[] {false, true}) {
            preferences.setClearOnExit(clear);
            final MainActivity activity = host.launch().get();
            send("127.0.0.2", "{\"type\":10,\"name\":\"Bob\",\"message\":\"yo\"}");
            // Checks > 0 rather than == 1, because the first round leaves its row behind.
            await(() -> storedRows() > 0);

            shadowOf(activity).clickMenuItem(R.id.menu_exit);
            assertEquals("Leave the chat and exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            answer(AlertDialog.BUTTON_POSITIVE);
            host.serve();
            assertFalse(WiFiveService.isRunning);
            assertTrue(activity.isFinishing());
            assertEquals(clear, storedRows() == 0);
        }
    }

    @Test
    public void leavingTheActivityStopsTheServiceUnlessItRunsInBackground() {
        // With background running on, the service has to outlive the activity's destroy; with it
        // off, the service has to be stopped once the activity is gone.
        for (boolean background : new boolean[] {true, false}) {
            preferences.setRunInBackground(background);
            final ActivityController<MainActivity> controller = host.launch();
            controller.pause().stop();
            // serve after each lifecycle step lets manageService see the unbind and any stop
            // before the next step.
            host.serve();
            controller.destroy();
            host.serve();
            assertEquals(background, WiFiveService.isRunning);
        }
    }

    @Test
    public void settingsSaveTheNameAndSwitchesAndTheMainScreenAndServiceUseThem() throws Exception {
        final DatagramSocket phone = listen();
        final ActivityController<MainActivity> main = host.launch();
        shadowOf(main.get()).clickMenuItem(R.id.menu_preferences);
        // main is paused and stopped as Android would do before the settings screen is built by
        // open.
        main.pause().stop();
        host.serve();
        final PreferencesActivity settings = open(PreferencesActivity.class, main.get());
        final EditText name = (EditText) settings.findViewById(R.id.prefs_name);

        // On Done a blank name falls back to Build.MODEL and is reported as saved; the OK button
        // then trims a padded name before saving it.
        name.setText("  ");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Build.MODEL, name.getText().toString());
        assertEquals("Name saved", ShadowToast.getTextOfLatestToast());
        name.setText("  Ann ");
        settings.findViewById(R.id.prefs_name_ok).performClick();
        assertEquals("Ann", name.getText().toString());
        assertEquals("Ann", preferences.getName());

        // One click on each row; the asserted results are autostart and background running off,
        // clear on exit on.
        settings.findViewById(R.id.prefs_start_with_wi_fi).performClick();
        settings.findViewById(R.id.prefs_run_in_background_check_box).performClick();
        settings.findViewById(R.id.prefs_clear_on_exit).performClick();
        assertFalse(((CheckBox) settings.findViewById(R.id.prefs_start_with_wi_fi_check_box)).isChecked());
        assertFalse(preferences.getAutostart());
        assertFalse(preferences.getRunInBackground());
        assertTrue(preferences.getClearOnExit());
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        // Back on the main screen the new name has to show in the drawer header and go out in sent
        // messages.
        main.restart().start().resume();
        host.serve();
        assertEquals("Ann", text(main.get().getWindow().getDecorView(), R.id.drawer_item_text_view));
        input(main.get()).setText("hi");
        main.get().findViewById(R.id.button_send).performClick();
        assertEquals("Ann", receive(phone, JSONCreator.TYPE_MESSAGE).getString(JSONCreator.NAME));
    }

    @Test
    public void aboutShowsItsTitleVersionAndLegalDialogAndWritesToTheDeveloper() {
        final MainActivity main = host.launch().get();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        final AboutActivity about = open(AboutActivity.class, main);
        // The title is painted with a linear gradient shader.
        assertTrue(((TextView) about.findViewById(R.id.about_title)).getPaint().getShader() instanceof LinearGradient);
        assertEquals("v. 1.5", text(about.getWindow().getDecorView(), R.id.about_version));

        about.findViewById(R.id.about_write_to_developer).performClick();
        // The first tap, before activity checking is on, records a SENDTO intent addressed to the
        // developer.
        final Intent email = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("developer@example.com", email.getData().getSchemeSpecificPart());
        // With checkActivities on, nothing resolves the intent, so the second tap falls back to
        // copying the address and showing a toast.
        shadowOf(app).checkActivities(true);
        about.findViewById(R.id.about_write_to_developer).performClick();
        final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("developer@example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("No email app: the address is copied to the clipboard", ShadowToast.getTextOfLatestToast());

        about.findViewById(R.id.about_legal_info).performClick();
        // serve lets the dialog's show run before it is checked.
        host.serve();
        final AlertDialog legal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(legal.isShowing());
        assertEquals("Legal information", shadowOf(legal).getTitle().toString());
        assertTrue(((TextView) shadowOf(legal).getView()).getText().toString().contains("Apache License"));

        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

}
