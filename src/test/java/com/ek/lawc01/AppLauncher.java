/*
 * Drives the real app under Robolectric from its first screen to one chapter's player and prints
 * each screen as indented text. start grants the permissions, follows MainActivity's intent to the
 * law menu, then opens a chapter through Screens.openPlayer, printing after each step. Printing
 * walks the view tree depth-first and shows each non-empty text, with a box mark in front of check
 * boxes.
 */
package com.ek.lawc01;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its host does (README): MainActivity with the permissions granted, then the
 * law menu it opens, then the chapter given by -Dchapter (row number, 0 first), and prints what
 * each screen shows. Not one of the tests: run it by name with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Screens.PERMISSIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(main);
        MainMenuActivity menu = Screens.follow(Screens.nextStarted(main), MainMenuActivity.class);
        print(menu);
        // Integer.getInteger reads the system property, and when -Dchapter is missing or not a
        // number, row 0 is opened.
        print(Screens.openPlayer(menu, Integer.getInteger("chapter", 0)));
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String box = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "";
            System.out.println(indent + box + ((TextView) view).getText());
        }
        // A list may have no laid-out children yet, so each row is built from the adapter instead
        // and printed under "- row i", indented four more spaces.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println(indent + "- row " + i);
                print(adapter.getView(i, null, (ViewGroup) view), indent + "    ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
