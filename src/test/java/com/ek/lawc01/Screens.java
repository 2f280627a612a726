package com.ek.lawc01;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;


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
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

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
}
