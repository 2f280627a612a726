/*
 * Exercises LawBookmarkActivity, the list editor reached from the player's menu, over chapter
 * one's four law_book rows. Each test builds a fresh menu and player over a four-entry expansion
 * zip and opens the editor. It then acts through clicks, menu items and dialogs, idling the main
 * looper after each so that posted work and dialogs are in place. Results are checked on screen
 * and directly in law_book through Screens.listColumn, and a later openPlayer shows what survives
 * a restart.
 */
package com.ek.lawc01;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListEditorTest {
    private LawDetailActivity player;
    private LawBookmarkActivity editor;
    private String listId;

    @Before
    public void openTheEditorFromThePlayer() throws Exception {
        Screens.deliverExpansion("A01001/a1.mp3", "A01001/a2.mp3", "A01001/a2_1.mp3", "A01001/a3.mp3");
        player = Screens.openPlayer(0);
        listId = Screens.text(player, R.id.txtLawDetailBookmarkId);
        shadowOf(player).clickMenuItem(R.id.action_menu_bookmark_edit);
        editor = Screens.follow(Screens.nextStarted(player), LawBookmarkActivity.class);
        // Starting the editor finishes the player; exit later starts a new one.
        assertTrue(player.isFinishing());
    }

    /**
     * Each helper idles the main looper after acting, so dialogs and posted updates are visible to
     * the next assertion.
     */
    private void click(int id) {
        editor.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickInRow(int row, int id) {
        Screens.row(editor, row).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        shadowOf(editor).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rows() {
        return ((ListView) editor.findViewById(R.id.lvLawdetail)).getAdapter().getCount();
    }

    private boolean checked(int row) {
        return ((CheckBox) Screens.row(editor, row).findViewById(R.id.chkLawDetail_Bookmark)).isChecked();
    }

    /**
     * The new player is built with the intent the editor sent, so it sees what was changed here
     * only through that intent and the database.
     */
    private LawDetailActivity exit() {
        menu(R.id.law_bookmark_action_exit);
        return Screens.follow(Screens.nextStarted(editor), LawDetailActivity.class);
    }

    @Test
    public void boxAndCountChangeWhatThePlayerPlaysAndSurviveARestart() throws Exception {
        assertEquals(listId, Screens.text(editor, R.id.txtLawBookmarkID));
        assertEquals(4, rows());
        clickInRow(0, R.id.chkLawDetail_Bookmark);
        clickInRow(1, R.id.btnBookmarkRepeatCount);
        Screens.answer("2");
        assertFalse(checked(0));
        assertEquals("2", ((TextView) Screens.row(editor, 1).findViewById(R.id.txtDbLawBookmarkRow_Repeat_Count)).getText().toString());

        player = exit();
        player.findViewById(R.id.btnMusicPlay).performClick();
        // With a1 cleared and a2 counted twice, one pass is a2, a2, a2_1, a3: four files. The two
        // further ends add nothing, so playback stopped after the list.
        for (int i = 0; i < 6; i++) {
            Screens.playToEnd();
        }
        assertEquals(asList("A01001/a2.mp3", "A01001/a2.mp3", "A01001/a2_1.mp3", "A01001/a3.mp3"), Screens.played);

        player = Screens.openPlayer(0);
        assertEquals(asList("0", "1", "1", "1"), Screens.listColumn(listId, "bookmark"));
        assertEquals(asList("1", "2", "1", "1"), Screens.listColumn(listId, "play_count"));
        assertFalse(((CheckBox) Screens.row(player, 0).findViewById(R.id.chkLawDetail_Bookmark)).isChecked());
    }

    @Test
    public void selectAllAndClearAllAfterConfirming() {
        click(R.id.btnLawBookmarkUnSelectAll);
        // Clear-all raises a confirmation dialog, and the rows are checked after its OK;
        // select-all below works the same way.
        assertEquals("確定要全部取消???", Screens.dialogMessage());
        Screens.clickOk();
        assertEquals(asList("0", "0", "0", "0"), Screens.listColumn(listId, "bookmark"));
        assertFalse(checked(3));

        click(R.id.btnLawBookmarkSelectAll);
        Screens.clickOk();
        assertEquals(asList("1", "1", "1", "1"), Screens.listColumn(listId, "bookmark"));
        assertTrue(checked(3));
    }

    @Test
    public void listsAreAddedPickedSearchedRenamedAndDeleted() throws Exception {
        String first = Screens.text(editor, R.id.txtLawBookmarkFavesSelected);
        menu(R.id.law_bookmark_action_append_bookmark);
        // An empty name and then the open list's name are each refused with a message; a third,
        // new name is added.
        Screens.clickOk();
        assertEquals("新增失敗，不可以是空白...", Screens.dialogMessage());
        menu(R.id.law_bookmark_action_append_bookmark);
        Screens.answer(first);
        assertEquals("相同的選單名稱已經存在...", Screens.dialogMessage());
        menu(R.id.law_bookmark_action_append_bookmark);
        Screens.answer("晨讀");
        assertEquals("新增完成...晨讀", Screens.dialogMessage());

        click(R.id.btnLawBookmarkFavesSelected);
        // The picker offers every list of the chapter in no fixed order, hence the sort; picking
        // the new list makes it the editor's list.
        List<String> offered = Screens.pickInDialog("晨讀");
        Collections.sort(offered);
        assertEquals(asList(first, "晨讀"), offered);
        String added = Screens.text(editor, R.id.txtLawBookmarkID);
        assertFalse(listId.equals(added));
        // A new list starts with every article playable, and its boxes are its own: clearing row 0
        // here leaves the first list's rows as they were.
        assertEquals(asList("1", "1", "1", "1"), Screens.listColumn(added, "play_now"));
        clickInRow(0, R.id.chkLawDetail_Bookmark);
        assertEquals(asList("0", "1", "1", "1"), Screens.listColumn(added, "bookmark"));
        assertEquals(asList("1", "1", "1", "1"), Screens.listColumn(listId, "bookmark"));

        EditText search = editor.findViewById(R.id.txtLawBookmarkSearch);
        // The rows are filtered as the text changes, with no button: this text leaves two of four
        // rows, and clearing it brings all four back.
        search.setText("主管機關");
        assertEquals(2, rows());
        search.setText("");
        assertEquals(4, rows());

        menu(R.id.law_bookmark_action_edit_bookmark_name);
        Screens.clickOk();
        assertEquals("請輸入要修改的名稱 。。。", Screens.dialogMessage());
        menu(R.id.law_bookmark_action_edit_bookmark_name);
        Screens.answer(first);
        assertEquals("相同的選單名稱已經存在。。。。。。", Screens.dialogMessage());
        menu(R.id.law_bookmark_action_edit_bookmark_name);
        Screens.answer("夜讀");
        assertEquals("夜讀", Screens.text(editor, R.id.txtLawBookmarkFavesSelected));
        // The rename changed the editor's list, the added one; the name kept in ek_config for the
        // player's list is still the first.
        assertEquals(first, editor.getSharedPreferences("ek_config", 0).getString("A.01.001_第一章 總則_bookmark_name", ""));
        click(R.id.btnLawBookmarkFavesSelected);
        offered = Screens.pickInDialog(first);
        Collections.sort(offered);
        assertEquals(asList(first, "夜讀"), offered);

        // the list the player has open is deleted: the player opens on the one left
        menu(R.id.law_bookmark_action_delete_bookmark);
        Screens.clickOk();
        assertEquals(added, Screens.text(editor, R.id.txtLawBookmarkID));
        menu(R.id.law_bookmark_action_delete_bookmark);
        // A second delete would leave the chapter with no list, so it is refused with a message.
        assertEquals("最少要留一個選單，無法全部刪除.。。。", Screens.dialogMessage());
        // the list the player has open is renamed: the player shows the new name
        menu(R.id.law_bookmark_action_edit_bookmark_name);
        Screens.answer("改名選單");

        player = exit();
        // The new player takes the surviving id and its new name, and so does one opened after a
        // restart, with one list left for the chapter.
        assertEquals(added, Screens.text(player, R.id.txtLawDetailBookmarkId));
        assertEquals("改名選單", Screens.text(player, R.id.txtLawDetailBookmarkName));
        assertEquals("範例法 選單: 改名選單", player.getSupportActionBar().getTitle().toString());
        player = Screens.openPlayer(0);
        assertEquals(added, Screens.text(player, R.id.txtLawDetailBookmarkId));
        assertEquals("範例法 選單: 改名選單", player.getSupportActionBar().getTitle().toString());
        assertEquals(1, LawDbHelper.countBookmarks("A.01.001", "第一章 總則"));
    }
}
