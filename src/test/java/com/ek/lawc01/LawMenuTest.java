/*
 * Checks the law menu against the shipped learn database. It covers the two chapter rows, and a
 * click that leads through the splash to the player with the chapter's fields set in LawDbHelper.
 * It also covers the version fallback when learnDb is null, and the remove-ad button.
 */
package com.ek.lawc01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LawMenuTest {

    @Test
    public void listsTheShippedChaptersAndAClickOpensThePlayerOnANewList() throws Exception {
        MainMenuActivity menu = Screens.openLawMenu();
        ListView list = menu.findViewById(R.id.lvMainMenu);
        assertEquals(2, list.getAdapter().getCount());
        TextView chapter = list.getAdapter().getView(1, null, list).findViewById(R.id.txtDbLawChapterLayer1);
        assertEquals("第二章 附則", chapter.getText().toString());
        View screen = menu.getWindow().getDecorView();
        // Measuring and laying out the window at 480 by 800 makes the ListView create its
        // children, so the count below is of rows actually drawn and not only adapter rows.
        screen.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());

        LawDetailActivity player = Screens.openPlayer(menu, 0);
        assertEquals("A.01.001", LawDbHelper.lawNo);
        assertEquals("範例法", LawDbHelper.lawName);
        assertEquals("第一章 總則", LawDbHelper.chapter);
        assertEquals("A01001", LawDbHelper.audioFolder);
        assertTrue(menu.isFinishing());

        ListView articles = player.findViewById(R.id.lvLawdetail);
        assertEquals(4, articles.getAdapter().getCount());
        // A chapter opened for the first time gets one list, whose id is kept in ek_config under
        // lawNo, chapter and "_bookmark_id" and begins with BNI. The title shows the id without
        // those three characters.
        String listId = player.getSharedPreferences("ek_config", Context.MODE_PRIVATE)
                .getString("A.01.001_第一章 總則_bookmark_id", "");
        assertTrue(listId.startsWith("BNI"));
        assertEquals(listId, ((TextView) player.findViewById(R.id.txtLawDetailBookmarkId)).getText().toString());
        assertEquals("範例法 選單: " + listId.substring(3), player.getSupportActionBar().getTitle().toString());
        assertEquals(1, LawDbHelper.countBookmarks("A.01.001", "第一章 總則"));
    }

    @Test
    public void aLearnDatabaseThatFailedToOpenGivesVersionZero() {
        MainMenuActivity menu = Screens.openLawMenu();
        // A null learnDb stands for a database that failed to open, and getLawVersion must then
        // answer 0 rather than throw.
        LawDbHelper.learnDb = null;
        assertEquals(0, menu.getLawVersion());
    }

    @Test
    public void theRemoveAdButtonOpensTheRemoveAdScreen() {
        MainMenuActivity menu = Screens.openLawMenu();
        menu.findViewById(R.id.btnRemveAd).performClick();
        RemoveAdActivity removeAd = Screens.follow(Screens.nextStarted(menu), RemoveAdActivity.class);
        assertFalse(removeAd.isFinishing());
    }
}
