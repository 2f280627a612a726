/*
 * Tests LawDetailActivity's playback and list handling over chapter one's four articles, whose
 * audio comes from a zip in the obb folder. The shadow media player reports every file as 500 ms
 * long, so each Screens.playToEnd ends one file, and Screens.played records each file started, in
 * order. Actions go through clicks, menu items and dialogs, idling the main looper after each.
 * Menu actions that rewrite the list run behind a progress dialog and are awaited, and stored
 * values are read directly with Screens.listColumn.
 */
package com.ek.lawc01;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Zip entries for the chapter's four rows, in the order the player lists them.
     */
    private static final String[] CHAPTER_ONE = { "A01001/a1.mp3", "A01001/a2.mp3", "A01001/a2_1.mp3", "A01001/a3.mp3" };

    private LawDetailActivity player;
    private String listId;

    @Before
    public void openChapterOne() throws Exception {
        Screens.deliverExpansion(CHAPTER_ONE);
        player = Screens.openPlayer(0);
        listId = Screens.text(player, R.id.txtLawDetailBookmarkId);
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        shadowOf(player).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stopped is read from the buttons: play enabled and stop disabled.
     */
    private boolean stopped() {
        return player.findViewById(R.id.btnMusicPlay).isEnabled() && !player.findViewById(R.id.btnMusicStop).isEnabled();
    }

    private void clickInRow(int row, int id) {
        Screens.row(player, row).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setPlayCount(int row, String count) {
        clickInRow(row, R.id.btnRepeatCount);
        Screens.answer(count);
    }

    /**
     * Ends files until the player stops, capped at 20 so a player that never stops fails the
     * assertions instead of hanging.
     */
    private void playAll() {
        for (int i = 0; i < 20 && !stopped(); i++) {
            Screens.playToEnd();
        }
    }

    @Test
    public void playRefusesAnEmptyListThenPlaysTheListInOrderEachItsCountAndRepeats() throws Exception {
        // With every row cleared, play is refused with a message and nothing starts.
        menu(R.id.action_unselect_all);
        Screens.awaitProgress();
        click(R.id.btnMusicPlay);
        assertEquals("請先設定要播放的法條...", Screens.dialogMessage());
        assertTrue(Screens.played.isEmpty());

        menu(R.id.action_select_all);
        Screens.awaitProgress();
        // Row 1's count of 2 makes one pass a1, a2, a2, a2_1, a3, five files, after which the
        // player stops on its own.
        setPlayCount(1, "2");
        click(R.id.btnMusicPlay);
        assertFalse(stopped());
        playAll();
        assertEquals(asList("A01001/a1.mp3", "A01001/a2.mp3", "A01001/a2.mp3", "A01001/a2_1.mp3", "A01001/a3.mp3"), Screens.played);
        assertTrue(stopped());

        Screens.played.clear();
        // With repeat on, seven ends cover the five-file pass and three files of the next, and
        // playback is still running.
        click(R.id.chkRepeat);
        click(R.id.btnMusicPlay);
        for (int i = 0; i < 7; i++) {
            Screens.playToEnd();
        }
        // the second pass plays each article its count again
        assertEquals(asList("A01001/a1.mp3", "A01001/a2.mp3", "A01001/a2.mp3", "A01001/a2_1.mp3", "A01001/a3.mp3",
                "A01001/a1.mp3", "A01001/a2.mp3", "A01001/a2.mp3"), Screens.played);
        assertFalse(stopped());

        // every box cleared while repeating: the file playing is the last
        for (int row = 0; row < 4; row++) {
            clickInRow(row, R.id.chkLawDetail_Bookmark);
        }
        Screens.playToEnd();
        assertTrue(stopped());
        // Played stays at eight: no ninth file starts once the boxes are all cleared.
        assertEquals(8, Screens.played.size());
    }

    @Test
    public void aMissingAudioEntryStopsWithAToast() throws Exception {
        // The zip is written over with one holding only a2, so a1, the first file to play, has no
        // entry; a toast is shown and the player returns to stopped.
        Screens.deliverExpansion("A01001/a2.mp3");
        click(R.id.btnMusicPlay);
        assertEquals("檔案下載錯誤(getInputStream)", ShadowToast.getTextOfLatestToast());
        assertTrue(stopped());
        assertTrue(Screens.played.isEmpty());
    }

    @Test
    public void pauseStopAndARingEndThePlaying() throws Exception {
        // Keeps the shadow of every MediaPlayer created, to check later that the earlier ones
        // reached END, which follows release.
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        click(R.id.btnMusicPlay);
        // After pause, the file's end starts nothing more, so played keeps one entry.
        click(R.id.btnMusicPause);
        assertTrue(player.findViewById(R.id.btnMusicPlay).isEnabled());
        assertFalse(player.findViewById(R.id.btnMusicPause).isEnabled());
        Screens.playToEnd();
        assertEquals(1, Screens.played.size());

        // Play after pause sets a new source, a second entry, rather than resuming; after stop,
        // the end again starts nothing.
        click(R.id.btnMusicPlay);
        click(R.id.btnMusicStop);
        assertTrue(stopped());
        Screens.playToEnd();
        assertEquals(2, Screens.played.size());

        click(R.id.btnMusicPlay);
        TelephonyManager phone = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call while a file plays leaves three entries: no fourth file follows that
        // file's end.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0912345678");
        Screens.playToEnd();
        assertEquals(3, Screens.played.size());
        // the paused and the stopped player were released when the next one took over
        assertEquals(3, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void speedStepsByATenthWithinItsBoundsAndIsKept() throws Exception {
        // More slow and fast steps than the range needs stop at 0.1 and 1.9, so each step is 0.1
        // and neither bound is passed.
        for (int i = 0; i < 12; i++) {
            click(R.id.btnSpeedSlow);
        }
        assertEquals("0.1", Screens.text(player, R.id.edtPlaySpeed));
        for (int i = 0; i < 20; i++) {
            click(R.id.btnSpeedFast);
        }
        assertEquals("1.9", Screens.text(player, R.id.edtPlaySpeed));
        // The speed is kept as text under law_speed in ek_config, and a new player shows it again.
        assertEquals("1.9", player.getSharedPreferences("ek_config", 0).getString("law_speed", ""));

        player = Screens.openPlayer(0);
        assertEquals("1.9", Screens.text(player, R.id.edtPlaySpeed));
    }

    @Test
    public void rowControlsSaveTheirChoiceAndPlayFromTheChosenArticle() throws Exception {
        clickInRow(0, R.id.chkLawDetail_Bookmark);
        // The play-now box is stored apart from the list box: clearing row 3's play_now leaves its
        // bookmark at 1.
        clickInRow(3, R.id.chkLawDetail_Play_Now);
        assertEquals(asList("0", "1", "1", "1"), Screens.listColumn(listId, "bookmark"));
        assertEquals(asList("0", "1", "1", "0"), Screens.listColumn(listId, "play_now"));

        setPlayCount(2, "3");
        // An empty count entry leaves the stored count, 3, as it was.
        setPlayCount(2, "");
        assertEquals(asList("1", "1", "3", "1"), Screens.listColumn(listId, "play_count"));

        // After the confirmation, playback starts at row 1: a2, then a2_1 three times, then a3,
        // even though row 3's play_now was cleared.
        clickInRow(1, R.id.btnRepeat);
        assertEquals("確定從這裡重新播放？？？", Screens.dialogMessage());
        Screens.clickOk();
        playAll();
        assertEquals(asList("A01001/a2.mp3", "A01001/a2_1.mp3", "A01001/a2_1.mp3", "A01001/a2_1.mp3", "A01001/a3.mp3"), Screens.played);

        // With row 0 already clear, clearing the last three leaves no box; a message is shown, and
        // every bookmark is still stored as 0.
        for (int row = 1; row < 4; row++) {
            clickInRow(row, R.id.chkLawDetail_Bookmark);
        }
        assertEquals("最少要選取一個法條...", Screens.dialogMessage());
        assertEquals(asList("0", "0", "0", "0"), Screens.listColumn(listId, "bookmark"));
    }

    @Test
    public void invertSelectAllAndClearAllRewriteTheList() throws Exception {
        clickInRow(0, R.id.chkLawDetail_Bookmark);
        shadowOf(player).clickMenuItem(R.id.action_reversal);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // the worker's update is done, but the list the adapter reads changes on the main thread
        Thread.sleep(300);
        // Before the main looper runs, row 0 still shows its old, cleared state.
        assertFalse(((CheckBox) Screens.row(player, 0).findViewById(R.id.chkLawDetail_Bookmark)).isChecked());
        Screens.awaitProgress();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Invert flips the boxes: row 0 goes from cleared to 1 and the others to 0, and play_now
        // follows bookmark.
        assertEquals(asList("1", "0", "0", "0"), Screens.listColumn(listId, "bookmark"));
        assertEquals(asList("1", "0", "0", "0"), Screens.listColumn(listId, "play_now"));
        assertTrue(((CheckBox) Screens.row(player, 0).findViewById(R.id.chkLawDetail_Bookmark)).isChecked());
        assertFalse(((CheckBox) Screens.row(player, 1).findViewById(R.id.chkLawDetail_Bookmark)).isChecked());

        menu(R.id.action_select_all);
        Screens.awaitProgress();
        assertEquals(asList("1", "1", "1", "1"), Screens.listColumn(listId, "play_now"));

        menu(R.id.action_unselect_all);
        Screens.awaitProgress();
        assertEquals(asList("0", "0", "0", "0"), Screens.listColumn(listId, "bookmark"));
        assertFalse(((CheckBox) Screens.row(player, 2).findViewById(R.id.chkLawDetail_Bookmark)).isChecked());
    }

    @Test
    public void listsAreAddedPickedAndRenamedAndTheChoiceIsKept() throws Exception {
        String first = Screens.text(player, R.id.txtLawDetailBookmarkName);
        // Row 0 is cleared before adding, and the added list's bookmark column shows that it
        // copied the open list's boxes.
        clickInRow(0, R.id.chkLawDetail_Bookmark);

        menu(R.id.action_menu_add);
        Screens.clickOk();
        assertEquals("新增失敗，不可以是空白...", Screens.dialogMessage());
        menu(R.id.action_menu_add);
        Screens.answer(first);
        assertEquals("相同的選單名稱已經存在...", Screens.dialogMessage());
        menu(R.id.action_menu_add);
        Screens.answer("晨讀");
        Screens.awaitProgress();
        assertEquals("新增完成...晨讀", Screens.dialogMessage());
        String added = Screens.text(player, R.id.txtLawDetailBookmarkId);
        assertEquals(asList("0", "1", "1", "1"), Screens.listColumn(added, "bookmark"));
        assertEquals("範例法 選單: 晨讀", player.getSupportActionBar().getTitle().toString());

        menu(R.id.action_menu_select);
        List<String> offered = Screens.pickInDialog(first);
        Collections.sort(offered);
        assertEquals(asList(first, "晨讀"), offered);
        // Picking the first list switches the player back to its own boxes, row 0 still cleared,
        // and a restart keeps that pick.
        assertEquals(listId, Screens.text(player, R.id.txtLawDetailBookmarkId));
        assertEquals("範例法 選單: " + first, player.getSupportActionBar().getTitle().toString());
        assertFalse(((CheckBox) Screens.row(player, 0).findViewById(R.id.chkLawDetail_Bookmark)).isChecked());
        player = Screens.openPlayer(0);
        assertEquals(listId, Screens.text(player, R.id.txtLawDetailBookmarkId));

        // The lists button opens the same picker as the menu item.
        click(R.id.btnFavesSelected);
        Screens.pickInDialog("晨讀");
        assertEquals(added, Screens.text(player, R.id.txtLawDetailBookmarkId));
        assertEquals("範例法 選單: 晨讀", player.getSupportActionBar().getTitle().toString());

        // Rename follows the add rules and changes the open list, shown in the title, and a
        // restart still opens it under the new name.
        menu(R.id.action_menu_edit);
        Screens.clickOk();
        assertEquals("請輸入要修改的名稱 。。。", Screens.dialogMessage());
        menu(R.id.action_menu_edit);
        Screens.answer(first);
        assertEquals("相同的選單名稱已經存在。。。。。。", Screens.dialogMessage());
        menu(R.id.action_menu_edit);
        Screens.answer("夜讀");
        assertEquals("範例法 選單: 夜讀", player.getSupportActionBar().getTitle().toString());
        menu(R.id.action_menu_select);
        offered = Screens.pickInDialog("夜讀");
        Collections.sort(offered);
        assertEquals(asList(first, "夜讀"), offered);

        player = Screens.openPlayer(0);
        assertEquals(added, Screens.text(player, R.id.txtLawDetailBookmarkId));
        assertEquals("範例法 選單: 夜讀", player.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aKeptListWithoutRowsIsMadeAnewInItsChapter() throws Exception {
        // The kept id is pointed at BNI0, which has no rows; the next player makes a new list in
        // chapter one instead, so the chapter holds two lists.
        player.getSharedPreferences("ek_config", 0).edit()
                .putString("A.01.001_第一章 總則_bookmark_id", "BNI0").commit();
        player = Screens.openPlayer(0);
        String made = Screens.text(player, R.id.txtLawDetailBookmarkId);
        assertFalse(made.equals("BNI0") || made.equals(listId));
        assertEquals(Collections.nCopies(4, "第一章 總則"), Screens.listColumn(made, "chapter_layer_1"));
        assertEquals(2, LawDbHelper.getBookmarkNames("A.01.001", "第一章 總則").length);
    }

    @Test
    public void backReturnsToTheLawMenu() {
        // Back starts a new law menu and finishes the player.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Screens.follow(Screens.nextStarted(player), MainMenuActivity.class);
        assertTrue(player.isFinishing());
    }
}
