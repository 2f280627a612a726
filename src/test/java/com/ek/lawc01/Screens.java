/*
 * Helpers that drive the app under Robolectric the way a user would, and read back its state. Each
 * screen is reached by following the intent the previous one started, after idling the main looper
 * so posted work has run. deliverExpansion writes the audio zip and hooks the media player so that
 * every source is recorded in the shared static played list, and playToEnd advances the clock past
 * one file. The dialog helpers act on the latest dialog, and listColumn reads law_book directly.
 */
package com.ek.lawc01;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Walks the app's screens the way a user reaches them, from MainActivity on. */
final class Screens {
    static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE };

    private Screens() {
    }

    /** Starts the screen that the intent names, with that intent. */
    static <T extends Activity> T follow(Intent intent, Class<T> expected) {
        // Fails at once when the intent names another activity, so a wrong screen shows as a
        // class-name mismatch.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /**
     * Returns null when nothing was started, and each call takes the intent it returns off
     * Robolectric's queue.
     */
    static Intent nextStarted(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** MainActivity with every permission granted, then the law menu it opens. */
    static MainMenuActivity openLawMenu() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return follow(nextStarted(main), MainMenuActivity.class);
    }

    /** Clicks a row of the law menu, then lets the splash open the player. */
    static LawDetailActivity openPlayer(MainMenuActivity menu, int row) throws InterruptedException {
        ListView list = menu.findViewById(R.id.lvMainMenu);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        SplashActivity splash = follow(nextStarted(menu), SplashActivity.class);
        Intent player = null;
        // The splash starts the player later, so this polls up to 50 times at 100 ms, about five
        // seconds, and follow then fails on a null intent.
        for (int i = 0; i < 50 && player == null; i++) {
            Thread.sleep(100);
            player = nextStarted(splash);
        }
        return follow(player, LawDetailActivity.class);
    }

    /** The law menu started anew (the learn database copied again), then the given chapter. */
    static LawDetailActivity openPlayer(int row) throws InterruptedException {
        return openPlayer(openLawMenu(), row);
    }

    /** Entries the media player was handed, in order, read from the bytes it was pointed at. */
    static final List<String> played = new ArrayList<String>();

    /**
     * Does the store's part: the expansion zip in the obb folder, with STORED entries that each
     * hold their own name; and the device's: each file plays for 500 ms.
     */
    static void deliverExpansion(String... entries) throws IOException {
        ShadowEnvironment.addExternalDir("sdcard");
        File obbDir = RuntimeEnvironment.getApplication().getObbDir();
        obbDir.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(
                new FileOutputStream(new File(obbDir, "main.55.com.ek.lawc01.obb")))) {
            for (String name : entries) {
                // Each entry holds its own name and a newline, for example "A01001/a1.mp3\n", 14
                // bytes. STORED entries need their size and CRC set before putNextEntry.
                byte[] content = (name + "\n").getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry(name);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(content.length);
                CRC32 crc = new CRC32();
                crc.update(content);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(content);
                zip.closeEntry();
            }
        }
        played.clear();
        // The player gets a descriptor and offset into the zip; up to 64 bytes are read there, and
        // the text before the first newline is recorded and returned as the source key.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer bytes = ByteBuffer.allocate(64);
            try {
                new FileInputStream(fd).getChannel().read(bytes, offset);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            String name = new String(bytes.array(), StandardCharsets.UTF_8).split("\n")[0];
            played.add(name);
            return name;
        });
        // Every source lasts 500 ms with no preparation delay, so idling 500 ms ends exactly one
        // file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Lets the file now playing come to its end. */
    static void playToEnd() {
        // Advancing the main looper by 500 ms completes the current file and runs whatever its
        // completion starts next.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Types into the dialog's entry field (the first EditText it holds). */
    static void typeInDialog(String text) {
        findEditText(dialog().getWindow().getDecorView()).setText(text);
    }

    /**
     * Depth-first search for the first EditText; returns null when there is none, and typeInDialog
     * then fails.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void clickDialog(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickOk() {
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** Types into the dialog's entry field and confirms. */
    static void answer(String text) {
        typeInDialog(text);
        clickOk();
    }

    /** Picks an entry of the dialog's single-choice list; returns the entries it offered. */
    static List<String> pickInDialog(String name) {
        // The entries are read as text through the adapter; the name must be among them, since
        // indexOf gives -1 otherwise.
        ListView choices = dialog().getListView();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            names.add(choices.getAdapter().getItem(i).toString());
        }
        int index = names.indexOf(name);
        choices.performItemClick(choices.getAdapter().getView(index, null, choices), index, index);
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    /** Waits for a worker started behind a progress dialog to post its end. */
    static void awaitProgress() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls every 20 ms for about two seconds, idling so the worker's posted end can dismiss
        // the dialog; it returns even while the dialog still shows.
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** One column of a list's law_book rows, in article order. */
    static List<String> listColumn(String listId, String column) {
        List<String> values = new ArrayList<String>();
        // The column name is joined into the SQL as given, while the list id is bound; the order
        // by law_number, then law_number_sub, gives article order.
        try (Cursor cursor = LawDbHelper.bookDb.rawQuery("select " + column + " from law_book where bookmark_id = ?"
                + " order by law_number, law_number_sub", new String[] { listId })) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    /** A row of a screen's list, as the list would draw it. */
    static View row(Activity activity, int index) {
        ListView list = activity.findViewById(R.id.lvLawdetail);
        // Builds a fresh row from the adapter with no recycled view, so it reflects the current
        // data even before the list is laid out.
        return list.getAdapter().getView(index, null, list);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
