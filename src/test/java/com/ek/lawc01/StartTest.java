/*
 * Checks the app's start-up under Robolectric: one test expects the law menu list to be shown once
 * permissions are granted, and the other follows a refusal from the first permission prompt,
 * through the second dialog, to the system's app-details settings page. Screens supplies the
 * permission list, reads the current dialog's message and clicks its OK button, so both tests
 * depend on it.
 */
package com.ek.lawc01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withPermissionsGrantedTheLawMenuOpens() {
        MainMenuActivity menu = Screens.openLawMenu();
        assertTrue(menu.findViewById(R.id.lvMainMenu).isShown());
    }

    @Test
    public void refusedPermissionsLeadToTheSettingsPage() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.REQUEST_APP_PERMISSION_FOR_APP), Screens.dialogMessage());

        Screens.clickOk();
        // Clicking OK must have issued the permission request with code 101, and the result below
        // is passed back with that same code.
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);

        // the user refuses; the system would still show a rationale
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Screens.PERMISSIONS[0], true);
        // There is one denied result for each permission, so this holds only while
        // Screens.PERMISSIONS has six entries.
        int[] results = new int[6];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(101, Screens.PERMISSIONS, results);
        assertEquals(app.getString(R.string.REQUEST_APP_PERMISSION_BY_SELF), Screens.dialogMessage());

        Screens.clickOk();
        // Robolectric records started activities instead of opening them, so the settings intent
        // is read back from the shadow.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.ek.lawc01", settings.getDataString());
    }
}
