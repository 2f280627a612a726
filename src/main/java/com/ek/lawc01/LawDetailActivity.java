/*
 * Plays, in list order, the audio clips for the rows of one law chapter from an APK expansion zip,
 * using per-row flags stored in law_book under a named bookmark set and row text from law_detail.
 * onCreate restores settings from the ek_config preferences, makes a default bookmark on first
 * visit and calls reLoadListView, which fills lawItems, the row maps that the adapter shows and
 * that the row controls and playback code update. Play runs startMusic, playAudioFile and
 * GetNextFileName, and each clip's completion calls playAudioFile again while
 * LawDbHelper.playState is 1. Menu actions stop playback before changing flags or bookmarks;
 * worker-thread ones report back through innerHandler.
 */
package com.ek.lawc01;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Playback and list state live partly in this instance and partly in LawDbHelper's static fields
 * (lawNo, chapter, playState, the current bookmark), which any code in the process can read or
 * change.
 */
public class LawDetailActivity extends AppCompatActivity {
    /**
     * These hold the current bookmark's name and id. The id text is read back as the bookmark id
     * by startMusic, the bulk flag updates, copying and renaming, so it has to be set whenever the
     * bookmark changes.
     */
    private TextView txtBookmarkName,txtBookmarkId;
    private Toolbar toolbar;
    private ListView lawDetailListView;
    private LawDetailAdapter mAdapter;
    private CheckBox chkRepeat;

    private Button btnBookmarkSelect,btnMusicPlay,btnMusicPause,btnMusicStop,btnSpeedSlow,btnSpeedFast;
    /**
     * Holds the speed as text such as "1.0". Typing into it is disabled, and the speed buttons and
     * applyPlaybackSpeed parse the number back out of it.
     */
    private EditText edtPlaySpeed ;

    /**
     * getView gives a row the light blue background when its law_number and law_number_sub both
     * equal these two values; any other row is white.
     */
    private String selectedNumber = "";
    private String selectedSub = "";

    /**
     * GetNextFileName sets this to each index it examines, so after it picks a file this is the
     * chosen row, and playAudioFile scrolls the list to it.
     */
    int currentPosition = 0;

    /**
     * Shown before a menu worker thread starts and dismissed by innerHandler when that thread's
     * message arrives.
     */
    private ProgressDialog mProDialog;
    /**
     * At most one player exists at a time: playAudioFile releases the old one before making the
     * next, the completion handler releases and nulls it, and the Back key releases it.
     */
    private MediaPlayer mediaPlayer;

    private AdView adView;
    /**
     * Container of the ad; its height is set to 0 when ads are removed.
     */
    private RelativeLayout relativeLayoutDetail ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_law_detail);

        toolbar = findViewById(R.id.law_detail_toolbar);
        // Shows the law name until the bookmark is known; once the list is loaded the title
        // becomes the law name plus the bookmark name.
        toolbar.setTitle(LawDbHelper.lawName);
        setSupportActionBar(toolbar);

        try
        {
            // initViews must run first, because the preference values below are written into
            // edtPlaySpeed and chkRepeat, which it looks up.
            initViews();

            // Any stored value other than "N" counts as ads removed, and a missing key counts as
            // "N".
            LawDbHelper.removeAd = getSharedPreferences("ek_config", Context.MODE_PRIVATE).getString("law_remove_ad", "N");
            LawDbHelper.repeat = getSharedPreferences("ek_config", Context.MODE_PRIVATE).getBoolean("law_repeat", false);
            // The speed is kept as text, default "1.0", the same one-decimal form the speed
            // buttons write back.
            LawDbHelper.playSpeed = getSharedPreferences("ek_config", Context.MODE_PRIVATE).getString("law_speed","1.0");
            edtPlaySpeed.setText(LawDbHelper.playSpeed);
            chkRepeat.setChecked(LawDbHelper.repeat);

            this.setTitle("播放畫面");

            lawDetailListView = findViewById(R.id.lvLawdetail);

            // The first visit to this law and title creates a default bookmark. Its id and name
            // are saved under "<lawNo>_<chapter>_bookmark_id" and "_bookmark_name", which are
            // the keys read just below.
            if(LawDbHelper.countBookmarks(LawDbHelper.lawNo, LawDbHelper.chapter)==0 )
            {
                String sID= LawDbHelper.generateCode("bookmark_name", "BNI");
                String sName = sID.replace("BNI", "");

                LawDbHelper.copyLawToBookmark(LawDbHelper.lawNo, LawDbHelper.chapter, sID, sName);

                // The pair is read back from the database instead of reusing sID and sName; index
                // 0 is stored as the id and index 1 as the name.
                ArrayList<String> alStr = LawDbHelper.getBookmarkPair(LawDbHelper.lawNo, LawDbHelper.chapter);

                SharedPreferences settings = getSharedPreferences("ek_config", Context.MODE_PRIVATE);

                // commit writes each key synchronously, so both values are stored before they are
                // read back just below.
                settings.edit().putString(LawDbHelper.lawNo + "_" + LawDbHelper.chapter + "_bookmark_id", alStr.get(0).toString()).commit();
                settings.edit().putString(LawDbHelper.lawNo + "_" + LawDbHelper.chapter + "_bookmark_name", alStr.get(1).toString()).commit();
            }

            // With no saved key the id and name are empty strings; reLoadListView then finds no
            // law_book rows for that id, makes a new generated id with fresh rows, and shows them
            // in the text views without saving them here.
            LawDbHelper.currentBookmarkId = getSharedPreferences("ek_config", Context.MODE_PRIVATE).getString(LawDbHelper.lawNo + "_" + LawDbHelper.chapter + "_bookmark_id", "");
            LawDbHelper.currentBookmarkName = getSharedPreferences("ek_config", Context.MODE_PRIVATE).getString(LawDbHelper.lawNo + "_" + LawDbHelper.chapter + "_bookmark_name", "");

            txtBookmarkId.setText(LawDbHelper.currentBookmarkId);
            txtBookmarkName.setText(LawDbHelper.currentBookmarkName);

            reLoadListView(LawDbHelper.currentBookmarkId, LawDbHelper.currentBookmarkName);
            // reLoadListView may replace the text view values set above, so the title is built
            // from txtBookmarkName after the reload rather than from currentBookmarkName.
            toolbar.setTitle(LawDbHelper.lawName + " 選單: " + txtBookmarkName.getText().toString());

            // The adapter holds no copy of the data; it reads lawItems on every getCount and
            // getView, so later changes only need notifyDataSetChanged.
            mAdapter = new LawDetailAdapter(this);
            lawDetailListView.setAdapter(mAdapter);

            lawDetailListView.setFastScrollEnabled(true);
            lawDetailListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                }
            });

            relativeLayoutDetail = findViewById(R.id.relDetailAd);

            // setupAd runs only when ads are not removed, so adView stays null otherwise.
            if (LawDbHelper.removeAd.equals("N"))
            {
                setupAd();
            }
            else
            {
                // This runs in onCreate before the first layout pass, so changing the height in
                // place collapses the ad area without a separate layout request.
                ViewGroup.LayoutParams params = relativeLayoutDetail.getLayoutParams();
                params.height = 0;
            }

            TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // Watches the call state until this screen is destroyed, so a ring pauses playback.
            telManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        catch (Exception e) {
            // Any failure in the setup above is printed, and the screen keeps whatever parts were
            // set up before it.
            e.getMessage().toString();
            e.printStackTrace();
        }
    }

    /**
     * Looks up the controls, attaches their listeners, then puts the player controls in the
     * stopped state.
     */
    private void initViews()
    {
        btnMusicPlay = findViewById(R.id.btnMusicPlay);
        setupPlayButton();

        btnMusicPause = findViewById(R.id.btnMusicPause);
        setupPauseButton();

        btnMusicStop = findViewById(R.id.btnMusicStop);
        setupStopButton();

        btnBookmarkSelect = findViewById(R.id.btnFavesSelected);
        setupBookmarkSelectButton();

        txtBookmarkName = findViewById(R.id.txtLawDetailBookmarkName);
        txtBookmarkId = findViewById(R.id.txtLawDetailBookmarkId);

        btnSpeedSlow = findViewById(R.id.btnSpeedSlow);
        setupSpeedSlowButton();

        btnSpeedFast = findViewById(R.id.btnSpeedFast);
        setupSpeedFastButton();

        edtPlaySpeed = findViewById(R.id.edtPlaySpeed);
        // Speed changes use MediaPlayer.setPlaybackParams, which exists from Android 6.0 (API 23),
        // so below version 6 the speed buttons are disabled and applyPlaybackSpeed does nothing.
        if (LawDbHelper.osMajorVersion< 6)
        {
            btnSpeedFast.setEnabled(false);
            btnSpeedSlow.setEnabled(false);
        }
        // The speed box is display only; apart from the saved value loaded in onCreate, its text
        // changes only through the buttons, which keep it in one-decimal form.
        edtPlaySpeed.setEnabled(false);

        LawDbHelper.playState = 0;
        // ReSetPlayButton touches the play, pause, stop and bookmark-select buttons, so it has to
        // come after all four are looked up above.
        ReSetPlayButton(0);

        chkRepeat = findViewById(R.id.chkRepeat);
        setupRepeatCheckBox();
    }

    private void setupPlayButton()
    {
        btnMusicPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play is refused when no row in lawItems has bookmark "1", since there would be
                // nothing for the play_now restore in startMusic to queue.
                if (!hasBookmark())
                {
                    AlertDialog.Builder myDialog = new AlertDialog.Builder(LawDetailActivity.this);

                    myDialog.setTitle("訊息...");
                    myDialog.setMessage("請先設定要播放的法條...");
                    myDialog.setPositiveButton(R.string.btn_text_ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        } );

                    myDialog.show();
                    return;
                }

                startMusic();
            }
        });
    }

    private void setupPauseButton()
    {
        btnMusicPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pausePlayback();
            }
        });
    }

    private void setupStopButton()
    {
        btnMusicStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayback();
            }
        });
    }

    private void setupBookmarkSelectButton()
    {
        btnBookmarkSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try
                {
                    // Lists the bookmark names stored for the current law and chapter; -1 below
                    // means no entry starts checked.
                    final String[] str = LawDbHelper.getBookmarkNames(LawDbHelper.lawNo, LawDbHelper.chapter);
                    AlertDialog.Builder myDialog = new AlertDialog.Builder(LawDetailActivity.this);

                    myDialog.setTitle("請選擇播放選單");
                    myDialog.setSingleChoiceItems(str, -1, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            final String bookmarkName = str[which].toString();

                            // Lookup by name relies on names being unique within a law and
                            // chapter, which the add and edit menu actions check before saving.
                            String bookmarkId = LawDbHelper.getBookmarkId(LawDbHelper.lawNo, LawDbHelper.chapter, bookmarkName);
                            LawDbHelper.selectBookmark(LawDbHelper.lawNo,LawDbHelper.chapter,bookmarkId);
                            // Only the text views and the list change here; this handler writes
                            // nothing to ek_config itself, unlike the action_menu_select path.
                            txtBookmarkId.setText(bookmarkId);

                            txtBookmarkName.setText(bookmarkName);

                            reLoadListView(bookmarkId, bookmarkName);
                            toolbar.setTitle(LawDbHelper.lawName + " 選單: " + txtBookmarkName.getText().toString());

                            // The reload replaced lawItems, so the list is redrawn before the
                            // dialog closes.
                            mAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    myDialog.setNegativeButton(R.string.btn_text_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    myDialog.show();
                }
                catch (Exception e) {
                    e.getMessage().toString();
                    e.printStackTrace();
                }
            }
        });
    }

    private void setupSpeedSlowButton()
    {
        btnSpeedSlow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DecimalFormat df = new DecimalFormat("0.0");
                Double speed;
                Double step =0.1d;

                // Example: "1.0" gives 0.9, shown and saved as "0.9". From "0.1" the result 0.0 is
                // below 0.1 and nothing changes, so 0.1 is the lowest speed reachable.
                speed = Double.valueOf(edtPlaySpeed.getText().toString());
                speed = speed - (step);
                if (speed<0.1)
                {
                    return;
                }

                // Formatting to one decimal also hides binary rounding, so a result such as
                // 0.30000000000000004 is shown and stored as "0.3".
                String speedText = df.format(speed);

                edtPlaySpeed.setText(speedText);
                SharedPreferences settings = getSharedPreferences("ek_config", Context.MODE_PRIVATE);
                // Saved so the next onCreate restores it, then applied to any player that already
                // exists; the next file also picks it up through playAudioFile.
                settings.edit().putString("law_speed", speedText).commit();

                applyPlaybackSpeed();
            }
        });
    }

    private void setupSpeedFastButton()
    {
        btnSpeedFast.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DecimalFormat df = new DecimalFormat("0.0");
                Double speed;
                Double step =0.1d;

                // Example: "1.8" becomes "1.9". From "1.9" the sum reaches 2.0, the check returns,
                // and 1.9 is the highest speed reachable.
                speed = Double.valueOf(edtPlaySpeed.getText().toString());

                speed = speed + (step);
                if (speed>=2)
                {
                    return;
                }
                String speedText = df.format(speed);

                edtPlaySpeed.setText(speedText);
                SharedPreferences settings = getSharedPreferences("ek_config", Context.MODE_PRIVATE);
                settings.edit().putString("law_speed", speedText).commit();

                applyPlaybackSpeed();
            }
        });
    }

    private void setupRepeatCheckBox()
    {
        chkRepeat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // findViewById on a view also matches the view itself, so chk is the clicked box.
                // Only the saved preference changes here; GetNextFileName reads the box's checked
                // state directly when the list runs out.
                CheckBox chk = v.findViewById(R.id.chkRepeat);
                //1.取得SharedPreferences物件
                if(chk.isChecked())
                    getSharedPreferences("ek_config", Context.MODE_PRIVATE).edit().putBoolean("law_repeat", true).commit();
                else
                    getSharedPreferences("ek_config", Context.MODE_PRIVATE).edit().putBoolean("law_repeat", false).commit();
            }
        });
    }

    private void startMusic()
    {
        try
        {
            // nothing left to play: restore play_now from bookmark before starting
            if (countPlayNow() == 0)
            {
                // The table is updated first and the list reloaded from it; the reload also resets
                // every row's play_process_count to its play_count, so the new pass plays each row
                // its full count.
                syncPlayNowFromBookmark(LawDbHelper.lawNo, txtBookmarkId.getText().toString());

                reLoadListView(txtBookmarkId.getText().toString(), txtBookmarkName.getText().toString());

                toolbar.setTitle(LawDbHelper.lawName + " 選單: " + txtBookmarkName.getText().toString());
            }

            playAudioFile();
        }
        catch (Exception e) {
            // Failures from countPlayNow or syncPlayNowFromBookmark end up here and playback does
            // not start; playAudioFile handles its own errors.
            e.getMessage().toString();
            e.printStackTrace();
        }
    }

    /**
     * The paused player is kept, but Play does not resume it: startMusic goes through
     * playAudioFile, which releases it and starts the file GetNextFileName picks, the same row
     * again only if that row still has plays left.
     */
    private void pausePlayback()
    {
        pauseMusic();
        LawDbHelper.playState = 2;
        ReSetPlayButton(2);
    }

    /**
     * stopMusic halts a playing clip so no completion fires for it, and playState 0 keeps any
     * completion already under way from chaining to the next file.
     */
    private void stopPlayback()
    {
        stopMusic();
        LawDbHelper.playState = 0;
        ReSetPlayButton(0);
    }

    /**
     * One instance is kept in a field so onDestroy can unregister the same listener that onCreate
     * registered.
     */
    private final CallStateListener callStateListener = new CallStateListener();

    class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    //无来电

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:

                    //接通电话
                    break;
                case TelephonyManager.CALL_STATE_RINGING:

                    // A ring only pauses the player; playState and the buttons stay as they were,
                    // so Pause or Stop is how the user moves the controls on afterwards.
                    pauseMusic();
                    break;
                default:
                    break;
            }
        }
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * Acts only on a player that is playing; a paused or already stopped player is left as it is.
     * The short sleep holds the calling thread between pause and stop, and the stopped player is
     * released later by playAudioFile.
     */
    public void stopMusic()
    {
        try
        {
            if (mediaPlayer != null)
            {
                if (mediaPlayer.isPlaying())
                {
                    mediaPlayer.pause();
                    Thread.sleep(100);
                    mediaPlayer.stop();
                }
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The one-second sleep after pausing holds the calling thread, which for button clicks and the
     * Back key is the main thread.
     */
    public void pauseMusic()
    {
        try
        {
            if (mediaPlayer != null)
            {
                if (mediaPlayer.isPlaying())
                {
                    mediaPlayer.pause();
                    Thread.sleep(1000);
                }
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so messages run there and may
     * touch views. Menu worker threads send 88 after adding a bookmark and 99 after bulk flag
     * changes; 0 only closes the progress dialog.
     */
    Handler innerHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                mProDialog.dismiss();
            }
            else if (msg.what == 88)
            {
                // The add task sets currentBookmarkId and currentBookmarkName before posting 88. The
                // text views take the new bookmark from them here.
                txtBookmarkId.setText(LawDbHelper.currentBookmarkId);
                txtBookmarkName.setText(LawDbHelper.currentBookmarkName);

                toolbar.setTitle(LawDbHelper.lawName + " 選單: " + txtBookmarkName.getText().toString());

                // The list is redrawn before the dialog closes so the copied bookmark's rows show
                // behind the message.
                mAdapter.notifyDataSetChanged();
                mProDialog.dismiss();
                String message = "新增完成..."+LawDbHelper.currentBookmarkName;
                AlertDialog.Builder myDialog = new AlertDialog.Builder(LawDetailActivity.this);
                myDialog.setTitle("訊息...");
                myDialog.setMessage(message);
                myDialog.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                myDialog.show();
            }
            else if (msg.what == 99)
            {
                // By now the reload posted by the worker has run, since it was queued on the main
                // thread before this message.
                toolbar.setTitle(LawDbHelper.lawName + " 選單: " + txtBookmarkName.getText().toString());

                mAdapter.notifyDataSetChanged();
                mProDialog.dismiss();
            }
        }
    };

    /**
     * Picks the next file through GetNextFileName, which has already counted the play and may have
     * cleared the row's play_now in law_book before the file is opened, then plays it from inside
     * the expansion zip and sets up the completion that chains to the next file.
     */
    private void playAudioFile() {
        try {

            // The expansion zip is opened again on each call, including every file started by the
            // completion chain.
            ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this.getApplicationContext(), 55, 55);
            if (expansionFile != null) {
                String strFileName = GetNextFileName();

                // An empty name means no row has play_now "1" and repeat did not re-arm any, so
                // the controls go back to stopped and the chain ends.
                if (strFileName.length() == 0)
                {
                    ReSetPlayButton(0);
                    return;
                }
                // The name is looked up under LawDbHelper.audioFolder. Example: "x184-2.mp3"
                // becomes "<chapter>/x184_2.mp3".
                strFileName = strFileName.replace("-", "_");

                String strFile = String.format("%s/%s", LawDbHelper.audioFolder, strFileName);

                // Both lookups must return non-null. A null from either shows its own toast and
                // falls through to the reset to stopped below. A null expansionFile shows a toast and
                // leaves the buttons unchanged.
                if (expansionFile.getInputStream(strFile) == null) {
                    Toast.makeText(this, "檔案下載錯誤(getInputStream)", Toast.LENGTH_SHORT).show();
                } else {

                    AssetFileDescriptor afd = expansionFile.getAssetFileDescriptor(strFile);
                    if (afd != null) {
                        // Setting state 1 before the player starts is what lets the completion
                        // listener continue to the next file.
                        ReSetPlayButton(1);
                        // A stopped or paused player is released before it is replaced.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        mediaPlayer = new MediaPlayer();
                        // The clip is read from its offset and length inside the zip file. The
                        // player keeps its own reference to the descriptor, so afd can be closed
                        // right after setDataSource.
                        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();

                        // Speed is set on each new player, so files started by the completion
                        // chain also use the current edtPlaySpeed value.
                        applyPlaybackSpeed();

                        // prepare is synchronous and runs on the calling thread before start.
                        mediaPlayer.prepare();
                        mediaPlayer.start();

                        // Redraws the rows so the play_now boxes and counts changed by
                        // GetNextFileName show.
                        mAdapter.notifyDataSetChanged();

                        // currentPosition is the row GetNextFileName chose, so the list jumps and
                        // then scrolls to the row now playing.
                        lawDetailListView.setSelection(currentPosition);

                        lawDetailListView.clearFocus();
                        lawDetailListView.smoothScrollToPosition(currentPosition);

                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                try {
                                    // The finished player is released and nulled first, so the
                                    // next playAudioFile has no old player to release.
                                    if(mediaPlayer != null) {

                                        mediaPlayer.release();
                                        mediaPlayer = null;
                                    }
                                } catch (Exception e) {
                                    e.getMessage().toString();
                                    e.printStackTrace();
                                }
                                // The chain continues only while playState is 1; after the last
                                // file, playAudioFile itself sets state 0 through ReSetPlayButton.
                                if (LawDbHelper.playState != 1)
                                {
                                    return;
                                }

                                // Each call comes from a new completion event, so the chain does
                                // not deepen the stack.
                                playAudioFile();
                            }
                        });

                        // Returning here skips the reset to stopped below, which is reached only
                        // after one of the two error toasts.
                        return;
                    } else {
                        Toast.makeText(this, "檔案下載錯誤(getAssetFileDescriptor)", Toast.LENGTH_SHORT).show();
                    }
                }

                ReSetPlayButton(0);
            }
            else {
                Toast.makeText(this, "語音檔案載入錯誤", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any exception while picking, opening or preparing a file puts the controls back to
            // stopped and shows the exception text. A player made before the failure stays in
            // mediaPlayer and is released by the next playAudioFile.
            ReSetPlayButton(0);

            Toast.makeText(this, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Speed is applied only when LawDbHelper.osMajorVersion is at least 6, the same limit that enables
     * the speed buttons. A speed the player rejects is printed and playback carries on.
     */
    private void applyPlaybackSpeed() {
        if (mediaPlayer != null && LawDbHelper.osMajorVersion >= 6) {
            // Example: text "0.9" is parsed to 0.9f; getPlaybackParams keeps the player's other
            // settings and only the speed is replaced.
            float v = Float.parseFloat(edtPlaySpeed.getText().toString());
            try {
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(v));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 0 = stopped, 1 = playing, 2 = paused
    private void ReSetPlayButton(int intType)
    {
        // Bookmark selection is enabled only in the stopped state, so the list cannot be swapped
        // under a playing or paused clip. Values other than 0, 1 and 2 change nothing.
        if (intType == 1)
        {
            LawDbHelper.playState = 1;
            btnMusicPlay.setEnabled(false);
            btnMusicPause.setEnabled(true);
            btnMusicStop.setEnabled(true);
            btnBookmarkSelect.setEnabled(false);
        }
        if (intType == 2)
        {
            LawDbHelper.playState = 2;
            btnMusicPlay.setEnabled(true);
            btnMusicPause.setEnabled(false);
            btnMusicStop.setEnabled(false);
            btnBookmarkSelect.setEnabled(false);
        }
        if (intType == 0)
        {
            LawDbHelper.playState = 0;
            btnMusicPlay.setEnabled(true);
            btnMusicPause.setEnabled(false);
            btnMusicStop.setEnabled(false);
            btnBookmarkSelect.setEnabled(true);
        }
    }

    /**
     * Shows lawItems directly; getCount follows its size, so each change to lawItems has to be
     * followed by notifyDataSetChanged on the main thread.
     */
    public class LawDetailAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public LawDetailAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return lawItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            try
            {
                if ((convertView != null) && (convertView.getTag() != null)) {

                    RowViewHolder holder = (RowViewHolder)convertView.getTag();

                    //--Row 裡的TextView的id
                    holder.id = convertView.findViewById(R.id.txtDbLawDetailRow_id);
                    holder.lawNo = convertView.findViewById(R.id.txtDbLawDetailRow_LawNo);
                    holder.lawName = convertView.findViewById(R.id.txtDbLawDetailRow_LawName);
                    holder.lawNumberText = convertView.findViewById(R.id.txtDbLawDetailRow_LawNumberText);
                    holder.lawNumber = convertView.findViewById(R.id.txtDbLawDetailRow_LawNumber);
                    holder.lawNumberSub = convertView.findViewById(R.id.txtDbLawDetailRow_LawNumberSub);
                    holder.lawContent = convertView.findViewById(R.id.txtDbLawDetailRow_LawContent);
                    holder.lawBookIdText = convertView.findViewById(R.id.txtDbLawDetailRow_LawBook_ID);
                    holder.bookmarkBox = convertView.findViewById(R.id.chkLawDetail_Bookmark);
                    holder.playNowBox = convertView.findViewById(R.id.chkLawDetail_Play_Now);
                    holder.lawBookIdLabel = convertView.findViewById(R.id.txtDbLawDetailRow_LawBook_ID);
                    holder.repeatButton = convertView.findViewById(R.id.btnRepeat);
                    holder.repeatCountButton = convertView.findViewById(R.id.btnRepeatCount);

                    String strId = holder.id.getText().toString();
                    Log.d("position lay 2-", Integer.toString(position));

                    Map<String, Object> map = lawItems.get(position);

                    String _id = map.get("_id").toString();
                    String lawNo = map.get("law_no").toString();
                    String lawName = map.get("law_name").toString();

                    String chapterLayer1 = map.get("chapter_layer_1").toString();
                    String chapterLayer2 = map.get("chapter_layer_2").toString();
                    String chapterLayer3 = map.get("chapter_layer_3").toString();

                    String lawNumber = map.get("law_number").toString();
                    String lawNumberSub = map.get("law_number_sub").toString();
                    String lawNumberText = map.get("law_number_text").toString();
                    String lawContent = map.get("law_content").toString();

                    String bookmarkId = map.get("bookmark_id").toString();
                    String bookmarkName = map.get("bookmark_name").toString();

                    String bookmark = map.get("bookmark").toString();
                    String play_now = map.get("play_now").toString();

                    String lawBook_ID = map.get("law_book_id").toString();

                    String playProcessCount = map.get("play_process_count").toString();

                    // The repeat button keeps the row's law_detail _id and the count button keeps
                    // the list position; the listeners read these back, so they must be rebound
                    // with the data.
                    holder.repeatButton.setTag(_id);   // for button tag
                    holder.repeatCountButton.setTag(position);   // for button tag

                    holder.id.setText(_id);
                    holder.lawNo.setText(lawNo);
                    holder.lawName.setText(lawName);
                    holder.lawNumberText.setText(lawNumberText);
                    holder.lawNumber.setText(lawNumber);
                    holder.lawNumberSub.setText(lawNumberSub);
                    holder.lawContent.setText(lawContent);

                    holder.lawBookIdText.setText(bookmarkId);

                    // Flags sit in the maps as text "0" or "1", so they are parsed before the
                    // check boxes are set.
                    int flag_bookmark = Integer.valueOf(bookmark);
                    holder.bookmarkBox.setChecked(flag_bookmark == 1);
                    holder.bookmarkBox.setTag(position);

                    int flag_play_now = Integer.valueOf(play_now);
                    holder.playNowBox.setChecked(flag_play_now == 1);
                    holder.playNowBox.setTag(position);

                    // lawBookIdText and lawBookIdLabel are the same TextView, so this replaces the
                    // bookmark id set above and the row shows law_book_id.
                    holder.lawBookIdLabel.setText(lawBook_ID);

                    holder.repeatCountText.setText(playProcessCount);

                    return convertView;
                }

                convertView = inflater.inflate(R.layout.row_law_detail, parent, false);

                final RowViewHolder holder = new RowViewHolder();

                RelativeLayout rowLayout = convertView.findViewById(R.id.rlDbLawdetail);
                // Keeps short rows at least 120 pixels tall.
                rowLayout.setMinimumHeight(120);

                //--Row 裡的TextView的id
                holder.id = convertView.findViewById(R.id.txtDbLawDetailRow_id);

                holder.lawNo = convertView.findViewById(R.id.txtDbLawDetailRow_LawNo);
                holder.lawName = convertView.findViewById(R.id.txtDbLawDetailRow_LawName);

                holder.lawNumberText = convertView.findViewById(R.id.txtDbLawDetailRow_LawNumberText);

                holder.lawNumber = convertView.findViewById(R.id.txtDbLawDetailRow_LawNumber);
                holder.lawNumberSub = convertView.findViewById(R.id.txtDbLawDetailRow_LawNumberSub);

                holder.lawContent = convertView.findViewById(R.id.txtDbLawDetailRow_LawContent);

                holder.lawBookIdText = convertView.findViewById(R.id.txtDbLawDetailRow_LawBook_ID);

                //--勾選Row裡面的Checkbox
                holder.bookmarkBox = convertView.findViewById(R.id.chkLawDetail_Bookmark);

                //--勾選Row裡面的Checkbox
                holder.playNowBox = convertView.findViewById(R.id.chkLawDetail_Play_Now);

                //--顯示Law_Book_ID
                holder.lawBookIdLabel = convertView.findViewById(R.id.txtDbLawDetailRow_LawBook_ID);

                holder.repeatButton = convertView.findViewById(R.id.btnRepeat);

                holder.repeatCountButton = convertView.findViewById(R.id.btnRepeatCount);

                holder.repeatCountText = convertView.findViewById(R.id.txtDbLawBookmarkRow_Repeat_Count);

                Map<String, Object> map = lawItems.get(position);

                String _id = map.get("_id").toString();
                String lawNo = map.get("law_no").toString();
                String lawName = map.get("law_name").toString();

                String chapterLayer1 = map.get("chapter_layer_1").toString();
                String chapterLayer2 = map.get("chapter_layer_2").toString();
                String chapterLayer3 = map.get("chapter_layer_3").toString();

                String lawNumber = map.get("law_number").toString();
                String lawNumberSub = map.get("law_number_sub").toString();
                String lawNumberText = map.get("law_number_text").toString();
                String lawContent = map.get("law_content").toString();

                String bookmarkId = map.get("bookmark_id").toString();
                String bookmarkName = map.get("bookmark_name").toString();

                String bookmark = map.get("bookmark").toString();
                String play_now = map.get("play_now").toString();

                String lawBook_ID = map.get("law_book_id").toString();

                String playProcessCount = map.get("play_process_count").toString();

                holder.repeatButton.setTag(_id);   // for button tag
                holder.repeatCountButton.setTag(position);   // for button tag

                holder.id.setText(_id);
                holder.lawNo.setText(lawNo);
                holder.lawName.setText(lawName);
                holder.lawNumberText.setText(lawNumberText);
                holder.lawNumber.setText(lawNumber);
                holder.lawNumberSub.setText(lawNumberSub);
                holder.lawContent.setText(lawContent);

                holder.lawBookIdText.setText(bookmarkId);

                int flag_bookmark = Integer.valueOf(bookmark);
                holder.bookmarkBox.setChecked(flag_bookmark == 1);
                holder.bookmarkBox.setTag(position);

                int flag_play_now = Integer.valueOf(play_now);
                holder.playNowBox.setChecked(flag_play_now == 1);
                holder.playNowBox.setTag(position);

                holder.lawBookIdLabel.setText(lawBook_ID);
                holder.lawBookIdLabel.setTag(position);

                holder.repeatCountText.setText(playProcessCount);
                holder.repeatCountText.setTag(position);

                int intcolor;

                if (selectedNumber.equals(lawNumber) && selectedSub.equals(lawNumberSub))
                    intcolor = getResources().getColor(R.color.md_light_blue_100);
                else
                    intcolor = getResources().getColor(R.color.md_white_1000);

                rowLayout.setBackgroundColor(intcolor);

                // Restarts playback from this row after confirmation. Only the flags in lawItems
                // are rewritten, not law_book.
                holder.repeatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // v is the clicked button itself, so its tag is the row _id set when the
                        // row was bound.
                        Button button = v.findViewById(R.id.btnRepeat);

                        //--確認目前是否有勾選
                        if (!hasBookmark())
                        {
                            AlertDialog.Builder myDialog = new AlertDialog.Builder(LawDetailActivity.this);
                            myDialog.setTitle("警告...");
                            myDialog.setMessage("最少要選取一個法條...");
                            myDialog.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            myDialog.show();
                            return;
                        }

                        final String strSelectedId = button.getTag().toString();
                        String msg = "確定從這裡重新播放？？？";

                        AlertDialog.Builder myDialog = new AlertDialog.Builder(LawDetailActivity.this);
                        myDialog.setTitle(R.string.MESSAGE_TITLE_INFO);
                        myDialog.setMessage(msg);
                        myDialog.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                stopPlayback();

                                // Rows are compared by law_detail _id, not by list position.
                                // Example: rows with _id 10, 11 and 12, all bookmarked, and 11
                                // chosen give play_now "0", "1", "1", so 11 plays first.
                                int intSelectedId = Integer.valueOf(strSelectedId);

                                for (int i = 0; i < lawItems.size(); i++)
                                {
                                    Map<String, Object> mapRow = lawItems.get(i);

                                    int intThisRowId = Integer.valueOf(mapRow.get("_id").toString());
                                    String strPlayCount = mapRow.get("play_count").toString();

                                    // A play_count that is not numeric is treated as 1.
                                    if (!LawDbHelper.isNumeric(strPlayCount))
                                        strPlayCount = "1";

                                    // rows before the chosen one are skipped
                                    String strPlayNow = mapRow.get("bookmark").toString();
                                    if ( intThisRowId < intSelectedId)
                                        strPlayNow = "0";

                                    //--重設播放次數
                                    mapRow.put("play_count", strPlayCount);
                                    mapRow.put("play_process_count", strPlayCount);

                                    mapRow.put("play_now", strPlayNow);

                                    lawItems.set(i, mapRow);
                                }

                                // If every row from the chosen one on is unbookmarked,
                                // countPlayNow is 0 and startMusic restores play_now from law_book
                                // and reloads, so playback starts from the top instead.
                                startMusic();
                                dialog.dismiss();
                            }
                        });

                        myDialog.show();
                    }
                });

                // Writes both flags to the law_book row named by law_book_id, then mirrors them
                // into the row map.
                holder.bookmarkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        CheckBox cb = v.findViewById(R.id.chkLawDetail_Bookmark);
                        String strPosition = cb.getTag().toString();

                        Log.d("kai ","bookmark position "+Integer.toString(position));
                        Log.d("kai ","bookmark position "+strPosition);

                        // The tag, refreshed on each rebind, gives the row now shown; the captured
                        // position belongs to the row the view was first made for, which is why
                        // only the tag is used for the lookup.
                        Map<String, Object> mapRow2 = lawItems.get(Integer.parseInt(strPosition));

                        String strId = mapRow2.get("_id").toString();
                        String strBookmarkFlag = mapRow2.get("bookmark").toString();
                        String strBookId = mapRow2.get("law_book_id").toString();

                        StringBuilder sbSQL = new StringBuilder();

                        if (cb.isChecked())
                            sbSQL.append("Update law_book set bookmark = 1, play_now = 1 Where _id = ").append(strBookId).append("  ");
                        else
                            sbSQL.append("Update law_book set bookmark = 0, play_now = 0 Where _id = ").append(strBookId).append("  ");

                        LawDbHelper.bookDb.execSQL(sbSQL.toString());

                        String strFlag = "1";
                        if (!cb.isChecked()) { strFlag = "0"; }

                        mapRow2.put("bookmark", strFlag);

                        mapRow2.put("play_now", strFlag);

                        lawItems.set(Integer.parseInt(strPosition), mapRow2);

                        //--確認目前是否為最後一個已勾選
                        if (!hasBookmark())
                        {
                            AlertDialog.Builder myDialog = new AlertDialog.Builder(LawDetailActivity.this);

                            myDialog.setTitle("警告...");
                            myDialog.setMessage("最少要選取一個法條...");
                            myDialog.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            myDialog.show();
                            return;
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                });

                // Changes play_now alone. A "1" set on an unbookmarked row lasts only until the
                // next reload, which gives unbookmarked rows playNow 0.
                holder.playNowBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        CheckBox cb = v.findViewById(R.id.chkLawDetail_Play_Now);
                        String strPosition = cb.getTag().toString();

                        Log.d("kai ","play_now position "+Integer.toString(position));
                        Log.d("kai ","play_now position "+strPosition);

                        Map<String, Object> mapRow2 = lawItems.get(Integer.parseInt(strPosition));

                        String strPlayNow = mapRow2.get("play_now").toString();
                        String strId = mapRow2.get("_id").toString();
                        String strBookmarkFlag = mapRow2.get("bookmark").toString();
                        String strBookId = mapRow2.get("law_book_id").toString();
                        String strChange = cb.isChecked() ? "1" : "0";

                        StringBuilder sbSQL = new StringBuilder();

                        if (cb.isChecked())
                            sbSQL.append("Update law_book set play_now = 1 Where _id = ").append(strBookId).append("  ");
                        else
                            sbSQL.append("Update law_book set play_now = 0 Where _id = ").append(strBookId).append("  ");

                        LawDbHelper.bookDb.execSQL(sbSQL.toString());

                        mapRow2.put("play_now", strChange);

                        lawItems.set(Integer.parseInt(strPosition), mapRow2);

                        mAdapter.notifyDataSetChanged();
                    }
                });

                holder.repeatCountButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Button button = v.findViewById(R.id.btnRepeatCount);

                        final String strSelectedId = button.getTag().toString();

                        final EditText txtPlayCount = new EditText(v.getContext());
                        // Limits the entry to a number keyboard.
                        txtPlayCount.setInputType(InputType.TYPE_CLASS_NUMBER);

                        AlertDialog.Builder myDialog = new AlertDialog.Builder(v.getContext());
                        myDialog.setTitle("Info...");
                        myDialog.setMessage("請輸入要播放的次數！");
                        myDialog.setView(txtPlayCount);
                        myDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String playCount = txtPlayCount.getText().toString();

                                // An empty entry closes the dialog without changing anything.
                                if (playCount.length() == 0)
                                    return;

                                // The count button's tag holds the list position, not an _id.
                                Map<String, Object> mapRow2 = lawItems.get(Integer.parseInt(strSelectedId));

                                String strId = mapRow2.get("_id").toString();
                                String strBookmarkFlag = mapRow2.get("bookmark").toString();
                                String strBookId = mapRow2.get("law_book_id").toString();

                                StringBuffer sbSQL = new StringBuffer();

                                try {

                                    sbSQL.append("Update law_book set play_count = " + playCount + " Where _id = " + strBookId + "  ");

                                    LawDbHelper.bookDb.execSQL(sbSQL.toString());

                                } catch (Exception e) {

                                    e.getMessage().toString();

                                    e.printStackTrace();
                                }

                                // Both counts are set, so the new count applies from the next play
                                // of this row. Example: 3 plays the row three times, as
                                // GetNextFileName counts 3 to 2, 2 to 1 and 1 to 0 before clearing
                                // play_now.
                                mapRow2.put("play_count", playCount);
                                mapRow2.put("play_process_count", playCount);

                                lawItems.set(Integer.parseInt(strSelectedId), mapRow2);
                                mAdapter.notifyDataSetChanged();
                            }
                        });

                        myDialog.show();
                    }
                });

                // The tag marks the view as built here so a recycled copy takes the rebind path;
                // if an exception stops the build before this, the view has no tag and is built
                // again when reused.
                convertView.setTag(holder);
            }
            catch (Exception e) {
                e.getMessage().toString();
                e.printStackTrace();
            }
            return convertView;
        }
    }

    public final class RowViewHolder {

        public TextView id;

        public TextView lawNo;
        public TextView lawName;

        public TextView lawNumber;
        public TextView lawNumberSub;
        public TextView lawNumberText;
        public TextView lawContent;
        public TextView lawBookIdText;

        public CheckBox bookmarkBox;
        public CheckBox playNowBox;
        public TextView lawBookIdLabel;

        public Button repeatButton;
        public Button repeatCountButton;

        public TextView repeatCountText;
    }

    /**
     * One map per law_detail row in law_number, law_number_sub order, holding the row text and its
     * law_book flags. After a reload, law_book_id, play_count and play_process_count are Integers
     * while the flags are text, so readers go through toString.
     */
    private List<Map<String, Object>> lawItems = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> chapterItems = new ArrayList<Map<String, Object>>();

    /**
     * Loads the rows of the given bookmark for the current law and title into lawItems, creating
     * law_book rows when the bookmark has none. It also rebuilds chapterItems. Any exception ends
     * the reload early and is only printed. lawItems backs the list, so a call from a worker
     * thread is posted to the main thread, ahead of the message the worker sends next.
     */
    private void reLoadListView(String strBookmarkId, String strBookmarkName)
    {
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            final String strId = strBookmarkId, strName = strBookmarkName;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reLoadListView(strId, strName);
                }
            });
            return;
        }

        try {
            // Keys carry only law_number and law_number_sub, so entries left from the previously
            // loaded bookmark would match rows of this one; clearing drops them.
            LawDbHelper.cache.clear();

            //--帶出所有選單的內容-----------------------------------------------------------
            StringBuffer sbSQL = new StringBuffer();

            // Columns read by index below: 0 _id, 6 law_number, 7 law_number_sub, 8 bookmark_id, 9
            // bookmark_name, 10 bookmark, 11 play_now, 12 play_count; chapter_layer_3 is a
            // constant empty string that keeps the positions.
            sbSQL.append( " SELECT " +

                    "  _id" +
                    "  ,law_no" +
                    "  ,law_name" +
                    "  ,chapter_layer_1" +
                    "  ,chapter_layer_2" +
                    "  , '' as chapter_layer_3" +
                    "  ,law_number" +
                    "  ,law_number_sub" +

                    "  ,bookmark_id" +
                    "  ,bookmark_name" +

                    "  ,bookmark" +
                    "  ,play_now" +
                    "  ,play_count" +

                    "  FROM law_book " +
                    " WHERE 1 = 1 " +
                    "AND (" +
                    "law_no = '" + LawDbHelper.lawNo + "' AND chapter_layer_1 = '" + LawDbHelper.chapter + "' " +
                    ") " +
                    " AND bookmark_id = '" + strBookmarkId + "' " + "");

            Cursor cursorReturn = LawDbHelper.bookDb.rawQuery(sbSQL.toString(), null);

            int intCount = cursorReturn.getCount();
            String cacheKey = "";

            // With no rows under this id, a fresh generated id and name replace the ones passed
            // in, and the insert loop below files every law row under them. They go to the text
            // views only, not to ek_config.
            if (intCount ==0)
            {
                //--新增選單
                strBookmarkId = LawDbHelper.generateCode("bookmark_name", "BNI");
                strBookmarkName = strBookmarkId.replace("BNI","");

                txtBookmarkId.setText(strBookmarkId);
                txtBookmarkName.setText(strBookmarkName);
            }
            else
            {
                cursorReturn.moveToFirst();

                do
                {
                    // The cache key is law_number and law_number_sub joined by "-", for example
                    // "12-3". The detail loop below builds its key the same way to find each row's
                    // law_book data.
                    cacheKey = cursorReturn.getString(6) + "-" + cursorReturn.getString(7);

                    LawBookItem mLaw = new LawBookItem();

                    mLaw.id = Integer.parseInt(cursorReturn.getString(0));

                    mLaw.lawNo = cursorReturn.getString(1);
                    mLaw.lawName = cursorReturn.getString(2);
                    mLaw.chapterLayer1 = cursorReturn.getString(3);

                    mLaw.lawNumber = Integer.parseInt(cursorReturn.getString(6));
                    mLaw.lawNumberSub = Integer.parseInt(cursorReturn.getString(7));

                    mLaw.bookmarkId = cursorReturn.getString(8);
                    mLaw.bookmarkName =  cursorReturn.getString(9);

                    strBookmarkId = mLaw.bookmarkId;

                    mLaw.bookmark = Integer.parseInt(cursorReturn.getString(10));

                    // An unbookmarked row gets playNow 0 here, whatever play_now holds in the
                    // table.
                    if (mLaw.bookmark == 0)
                    {
                        mLaw.playNow = mLaw.bookmark;
                    }
                    else
                    {
                        mLaw.playNow = Integer.parseInt(cursorReturn.getString(11));
                    }

                    mLaw.playCount = Integer.parseInt(cursorReturn.getString(12));

                    LawDbHelper.cache.put(cacheKey, mLaw);

                }while(cursorReturn.moveToNext());
            }

            cursorReturn.close();

            //----------------------------------------------------------------------------------
            sbSQL.delete(0, sbSQL.length());

            // This order sets the list order and therefore the play order, since GetNextFileName
            // scans lawItems from the top.
            sbSQL.append(" SELECT " +

                    "  law_detail._id" +     //--0
                    "  ,law_detail.law_no" +     //--1
                    "  ,law_detail.law_name" +     //--2
                    "  ,law_detail.chapter_layer_1" + //--3
                    "  ,law_detail.chapter_layer_2" + //--4
                    "  ,law_detail.chapter_layer_3" + //--5
                    "  ,law_detail.law_number" +     //--6
                    "  ,law_detail.law_number_sub" + //--7
                    "  ,law_detail.law_number_text" + //--8
                    "  ,law_detail.law_content" + //--9

                    "  , 1 AS bookmark" + //--10
                    "  , 1 AS play_now" + //--11

                    "  FROM law_detail " +

                    " WHERE 1 = 1 " +

                    "AND (" +
                    "law_detail.law_no = '" + LawDbHelper.lawNo + "' AND chapter_layer_1 = '" + LawDbHelper.chapter + "' " +
                    ") " +
                    " order by law_detail.law_number, law_detail.law_number_sub " + "");

            // Row text comes from learnDb and flags from bookDb; the two are matched only through
            // the law_number and law_number_sub key.
            Cursor cursorDetail = LawDbHelper.learnDb.rawQuery(sbSQL.toString(), null);

            // With no law_detail rows, the first getString in the loop throws, the catch prints
            // it, and lawItems stays empty after the clear below.
            cursorDetail.moveToFirst();

            lawItems.clear();

            do
            {
                cacheKey = cursorDetail.getString(6) + "-" + cursorDetail.getString(7);

                Map<String, Object> row = new HashMap<String, Object>();

                row.put("_id", cursorDetail.getString(0));
                row.put("law_no", cursorDetail.getString(1));
                row.put("law_name", cursorDetail.getString(2));

                row.put("chapter_layer_1", cursorDetail.getString(3));
                row.put("chapter_layer_2", cursorDetail.getString(4));
                row.put("chapter_layer_3", cursorDetail.getString(5));

                row.put("law_number", cursorDetail.getString(6));
                row.put("law_number_sub", cursorDetail.getString(7));
                row.put("law_number_text", cursorDetail.getString(8));

                row.put("law_content", cursorDetail.getString(9));

                // no rows for this bookmark yet: create a law_book row for every law
                if (intCount == 0) {
                    // These Boolean values are replaced a few lines down by the cached item's
                    // flags as text.
                    row.put("bookmark", true);
                    row.put("play_now", true);

                    LawBookItem obj = new LawBookItem();

                    obj.lawNo = cursorDetail.getString(1);
                    obj.lawName = cursorDetail.getString(2);
                    obj.chapterLayer1 = cursorDetail.getString(3);

                    obj.lawNumber = Integer.parseInt(cursorDetail.getString(6));
                    obj.lawNumberSub = Integer.parseInt(cursorDetail.getString(7));

                    sbSQL.delete(0, sbSQL.length());

                    // Each new row starts bookmarked, queued and with a play count of 1.
                    sbSQL.append("INSERT INTO law_book (" +
                        "    law_no" +
                        "  , law_name" +
                        "  , chapter_layer_1" +
                        "  , law_number" +
                        "  , law_number_sub" +
                        "  , bookmark_id" +
                        "  , bookmark_name" +
                        "  , bookmark" +
                        "  , play_now" +
                        "  , play_count" +
                        "  ) values (" +
                        "    '" + obj.lawNo + "'" +
                        "  , '" + obj.lawName + "'" +
                        "  , '" + obj.chapterLayer1 + "'" +
                        "  , '" + Integer.toString(obj.lawNumber) + "'" +
                        "  , '" + Integer.toString(obj.lawNumberSub) + "'" +

                        "  , '" + strBookmarkId + "'" +
                        "  , '" + strBookmarkName + "'" +

                        "  , 1" +
                        "  , 1" +
                        "  , 1" +
                        "  ) ");

                    LawDbHelper.bookDb.execSQL(sbSQL.toString());

                    sbSQL.delete(0, sbSQL.length());
                    sbSQL.append(" SELECT " +
                            "  _id" +     //--0
                            "  , law_no" +  //--1
                            "  , law_name" +    //--2
                            "  , law_number" +   //--3
                            "  , law_number_sub" +  //--4
                            "  , bookmark" +  //--5
                            "  , play_now" +  //--6
                            "  , play_count" + //--7

                            "  , bookmark_id" + //--8
                            "  , bookmark_name" + //--9

                            "  , chapter_layer_1" + //--10
                            "  from law_book " +
                            " where law_no = '" + obj.lawNo + "'" +
                            " AND chapter_layer_1 = '" + obj.chapterLayer1 + "' " +
                            " AND law_number = " + Integer.toString(obj.lawNumber) +
                            "  AND law_number_sub = " + Integer.toString(obj.lawNumberSub) + " " + "");

                    // The rows read back fill the cache under this row's key, which the lookup
                    // just below uses to get the new law_book _id.
                    Cursor cursorNew = LawDbHelper.bookDb.rawQuery(sbSQL.toString(), null);

                    cursorNew.moveToFirst();

                    //--取得剛剛新增的法條明細，把key, _id, 回填到LawDbHelper.cache中
                    do
                    {
                        LawBookItem mLaw = new LawBookItem();
                        mLaw.id = Integer.parseInt(cursorNew.getString(0));

                        mLaw.lawNo = cursorNew.getString(1);
                        mLaw.lawName = cursorNew.getString(2);

                        mLaw.lawNumber = Integer.parseInt(cursorNew.getString(3));
                        mLaw.lawNumberSub = Integer.parseInt(cursorNew.getString(4));

                        mLaw.bookmark = cursorNew.getInt(5);
                        mLaw.playNow = cursorNew.getInt(5);
                        mLaw.playCount = cursorNew.getInt(7);

                        mLaw.bookmarkId = cursorNew.getString(8);
                        mLaw.bookmarkName =  cursorNew.getString(9);
                        mLaw.chapterLayer1 =  cursorNew.getString(10);

                        LawDbHelper.cache.put(cacheKey, mLaw);

                    }while(cursorNew.moveToNext());

                    cursorNew.close();
                }

                LawBookItem cached = LawDbHelper.cache.get(cacheKey);

                row.put("bookmark_id", cached.bookmarkId);
                row.put("bookmark_name", cached.bookmarkName);
                row.put("bookmark", Integer.toString(cached.bookmark));
                row.put("play_now", Integer.toString(cached.playNow));

                row.put("law_book_id", cached.id);
                row.put("play_count", cached.playCount);

                // play_process_count starts at play_count, so each reload gives every row its full
                // number of plays again.
                row.put("play_process_count", cached.playCount);

                lawItems.add(row);

            } while(cursorDetail.moveToNext());

            cursorDetail.close();

            //=========================================================================

            sbSQL.delete(0, sbSQL.length());

            // One row per chapter_layer_2 within this law and chapter, ordered by _id.
            sbSQL.append("select law_no, chapter_layer_1, chapter_layer_2 , law_number, _id  from law_detail  where law_no = '"
            + LawDbHelper.lawNo + "'"
            + " AND chapter_layer_1 = '" + LawDbHelper.chapter + "' "
            + " group by law_no, chapter_layer_1, chapter_layer_2  "
            + " order by _id" );

            Cursor cursorChapter = LawDbHelper.learnDb.rawQuery(sbSQL.toString(),null);

            int intChapterCount = cursorChapter.getCount();

            cursorChapter.moveToFirst();

            int intnext = 0;
            int last = 0;
            int num = 0;

            chapterItems.clear();

            do
            {
                intnext++;
                Map<String, Object> map = new HashMap<String, Object>();

                map.put("law_no", cursorChapter.getString(0));
                map.put("chapter_layer_1", cursorChapter.getString(1));

                map.put("chapter_layer_2", cursorChapter.getString(2));
                // Stored as text, one more than the law_number read.
                map.put("law_number", Integer.toString(Integer.parseInt(cursorChapter.getString(3)) + 1));

                map.put("_id", cursorChapter.getString(4));

                // Example with groups whose _id are 5, 20 and 40: the first pass adds the fixed
                // first entry (row_id 1) and the group with _id 5 (row_id 1), the second adds _id
                // 20 with row_id 15 (20 minus 5), and the third is not added because intnext has
                // reached the count.
                if (num == 0)
                {
                    last =  cursorChapter.getInt(4);

                    // first entry of the chapter list
                    Map<String, Object> firstMap = new HashMap<String, Object>();

                    firstMap.put("law_no", "1");

                    firstMap.put("chapter_layer_1", cursorChapter.getString(1));

                    firstMap.put("chapter_layer_2", cursorChapter.getString(2));

                    firstMap.put("law_number", "1");

                    firstMap.put("_id", "1");
                    firstMap.put("row_id", 1);

                    chapterItems.add(firstMap);

                    num = 1;
                }
                else
                {
                    num = cursorChapter.getInt(4) -last;
                }

                if (intnext<intChapterCount)
                {
                    map.put("row_id", num);

                    chapterItems.add(map);
                }

            } while(cursorChapter.moveToNext());

            cursorChapter.close();
        }
        catch (Exception e)
        {
            // Errors go to standard output only; the finally line logs the law and bookmark name
            // either way.
            System.out.println(e.getMessage());
        }
        finally
        {
            Log.d("kai", LawDbHelper.lawName + " " + txtBookmarkName.getText().toString());
        }
    }

    /**
     * Runs on a menu worker thread; the reload it ends with is posted to the main thread ahead of
     * the 99 message the worker sends next.
     */
    protected void selectAllBookmarks()
    {
        StringBuffer sbSQL = new StringBuffer();

        sbSQL.append(" update law_book set bookmark = 1, play_now = 1 "

                + " where 1 = 1 "

                + "  AND bookmark_id = '" + txtBookmarkId.getText().toString() + "' "
                + "  AND law_no = '" + LawDbHelper.lawNo + "' ");

        // Rows match by bookmark_id and law_no, so every row of the current bookmark becomes
        // bookmarked and queued.
        LawDbHelper.bookDb.execSQL(sbSQL.toString());

        reLoadListView(txtBookmarkId.getText().toString(), txtBookmarkName.getText().toString());
    }

    protected void clearBookmarks()
    {
        StringBuffer sbSQL = new StringBuffer();

        sbSQL.append(" update law_book set bookmark = 0 , play_now = 0 "

                + " where 1 = 1 "
                + "  AND bookmark_id = '" + txtBookmarkId.getText().toString() + "' "
                + "  AND law_no = '" + LawDbHelper.lawNo + "' ");
        LawDbHelper.bookDb.execSQL(sbSQL.toString());

        reLoadListView(txtBookmarkId.getText().toString(), txtBookmarkName.getText().toString());
    }

    protected void invertBookmarks()
    {
        StringBuffer sbSQL = new StringBuffer();

        // The right-hand sides of SET all use the row's values from before the update, so play_now
        // becomes the new bookmark. Example: bookmark 1, play_now 0 gives 0, 0; bookmark 0 gives
        // 1, 1.
        sbSQL.append("update law_book set bookmark = not bookmark, "
                + "play_now = not bookmark  "
                + "Where law_no = '" + LawDbHelper.lawNo + "' "
                + " and bookmark_id = '" + txtBookmarkId.getText().toString() + "' ");

        LawDbHelper.bookDb.execSQL(sbSQL.toString());

        reLoadListView(txtBookmarkId.getText().toString(), txtBookmarkName.getText().toString());
    }

    /**
     * Load failures are only logged; the ad area keeps its size.
     */
    private void setupAd() {

        try {

            // Find View which you defined in your XML
            adView = findViewById(R.id.adDetailView);

            RequestConfiguration.Builder requestConfiguration = new RequestConfiguration.Builder();
            requestConfiguration.setTestDeviceIds(Collections.singletonList("YOUR_TEST_DEVICE_ID"));
            MobileAds.setRequestConfiguration(requestConfiguration.build());
            adView.loadAd(new AdRequest.Builder().build());
            adView.setAdListener(
                    new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            adError.getMessage();
                            adError.getDomain();
                            adError.getCause();
                            adError.getCode();
                            Log.d("Ads", adError.toString());
                        }
                    });
        } catch (Exception e) {
            e.getMessage().toString();
            e.printStackTrace();
        }
    }

    /**
     * Returns false for an empty lawItems. A row without a bookmark entry throws, and the
     * exception is printed and thrown on to the caller.
     */
    private boolean hasBookmark()
    {
        try
        {
            boolean boolCheckBookmark = false;

            for(int i = 0; i < lawItems.size(); i++)
            {
                Map<String, Object> item = lawItems.get(i);

                String strFlag = item.get("bookmark").toString();
                if (strFlag.equals("1"))
                {
                    boolCheckBookmark = true;
                    break;
                }
            }

            return boolCheckBookmark;

        } catch (Exception e) {
            e.getMessage().toString();
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Counts rows whose play_now is "1"; startMusic uses a zero count to restore the flags from
     * law_book first.
     */
    private int countPlayNow()
    {
        try
        {
            int intSelectedCount = 0;

            for(int i = 0; i < lawItems.size(); i++)
            {
                Map<String, Object> item = lawItems.get(i);

                String strFlag = item.get("play_now").toString();
                if (strFlag.equals("1"))
                    intSelectedCount = intSelectedCount + 1;
            }

            return intSelectedCount;

        } catch (Exception e) {
            e.getMessage().toString();
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the file of the first row, in list order, with play_now "1", after using up one of
     * its plays, or an empty string when nothing is left and repeat re-arms nothing.
     * currentPosition ends at the last index examined, which is the chosen row when one is found.
     */
    private String GetNextFileName()
    {
        String strFileName = "";

        try
        {
            for (int i = 0; i < lawItems.size(); i++)
            {
                setCurrentPosition(i);

                Map<String, Object> mapRow = lawItems.get(i);

                if (mapRow.get("play_now").toString().equals("1"))
                {
                    String strThisRowId =  mapRow.get("_id").toString();
                    String strBookmarkId = mapRow.get("bookmark_id").toString();
                    String strBookmarkName = mapRow.get("bookmark_name").toString();
                    String strLawNumber = mapRow.get("law_number").toString();
                    String strLawNumberSub = mapRow.get("law_number_sub").toString();
                    int intProcessCount = Integer.parseInt(mapRow.get("play_process_count").toString());

                    // one more play of this row is used up
                    int intRowPlayProcessCount = intProcessCount;
                    // Example: play_process_count 3 becomes 2 and the row stays queued; at 1 it
                    // becomes 0, play_now is cleared, and the row still plays this time. A count
                    // of 0 stays 0 and is cleared at once, so it plays once, like 1.
                    if (intRowPlayProcessCount>0)
                    {
                        intRowPlayProcessCount--;
                    }

                    if (intRowPlayProcessCount==0)
                    {
                        StringBuffer sbSQL = new StringBuffer();
                        // The table is updated too, so a reload without a sync keeps this row out
                        // of the queue.
                        sbSQL.append(" UPDATE law_book set play_now = 0 " +

                            " WHERE bookmark_id = '" + strBookmarkId + "' " +
                            "   AND law_no = '" + LawDbHelper.lawNo + "' " +
                            " AND law_number = " + strLawNumber +
                            "  AND law_number_sub = " + strLawNumberSub + " " + "" );

                        LawDbHelper.bookDb.execSQL(sbSQL.toString());
                        mapRow.put("play_now", "0");
                    }
                    mapRow.put("play_process_count", String.valueOf(intRowPlayProcessCount));
                    lawItems.set(i, mapRow);

                    //--------------------------------------------------------------------
                    strFileName = "" + mapRow.get("law_no").toString().substring(0, 1).toLowerCase();
                    strFileName += mapRow.get("law_number").toString();
                    if (!mapRow.get("law_number_sub").toString().equals("0"))
                    {
                        strFileName += "_" + mapRow.get("law_number_sub").toString();
                    }

                    strFileName += ".mp3";

                    return strFileName;
                }
            }

            //--全部播完後，要處理重複播放內容
            // With no row bookmarked nothing can be re-armed, so the chain ends here.
            if (chkRepeat.isChecked() && hasBookmark()) {

                // law_book is re-armed too, so the table agrees with the flags set in lawItems
                // below.
                syncPlayNowFromBookmark(LawDbHelper.lawNo, txtBookmarkId.getText().toString());

                for (int i = 0; i < lawItems.size(); i++)
                {
                    Map<String, Object> map = lawItems.get(i);

                    String chkboxvalue = map.get("bookmark").toString();

                    if (chkboxvalue.equals("1"))
                        chkboxvalue = "1";

                    map.put("play_now", chkboxvalue);
                    // each pass plays every row its full play_count again
                    map.put("play_process_count", map.get("play_count").toString());

                    lawItems.set(i, map);
                }

                // This recursive call finds the first re-armed row.
                strFileName = GetNextFileName();
            }

            return strFileName;
        }
        catch (Exception e)
        {
            e.getMessage().toString();
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Sets play_now to 1 on every bookmarked row of this bookmark and law. Unbookmarked rows keep
     * their stored play_now, which reLoadListView reads as 0 anyway.
     */
    private void syncPlayNowFromBookmark(String strLawNo, String strBookmarkId)
    {
        StringBuffer sbSQL = new StringBuffer();

        try
        {
            sbSQL.append(" update law_book set play_now = bookmark " +
                    " where 1 = 1 " +
                    " AND bookmark = 1 " +
                    " AND " +
                    "law_no = '" + strLawNo + "' " +
                    " AND bookmark_id = '" + strBookmarkId + "' " + "" );

            LawDbHelper.bookDb.execSQL(sbSQL.toString());
        }
        catch (Exception e)
        {
            e.getMessage().toString();
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_law_detail_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        try
        {
            ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);

            lawItems.clear();
            // lawItems is null from here on, so no list method may run after this point.
            lawItems = null;

            if (adView != null && adView.getParent() != null) {
                ((ViewGroup)adView.getParent()).removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
        catch (Exception e) {
            e.getMessage().toString();
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back pauses and releases the player before opening MainMenuActivity and finishing, so
        // audio does not continue after this screen closes; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            pauseMusic();

            try
            {
                Thread.sleep(100);

                if (mediaPlayer != null)
                {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
            catch (Exception e) {
                e.getMessage().toString();
                e.printStackTrace();
            }

            Intent intent = new Intent(  );
            intent.setClass(LawDetailActivity.this, MainMenuActivity.class);
            startActivity(intent);
            finish();

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            // Settings is consumed with no action.
            case R.id.action_settings: {

                return true;
            }
            // The list editor works on these lists; it opens the player again when it exits.
            case R.id.action_menu_bookmark_edit: {
                stopPlayback();
                startActivity(new Intent(LawDetailActivity.this, LawBookmarkActivity.class));
                finish();
                return true;
            }
            // Stops first, so no file is picked while the flags are rewritten. The update runs off
            // the main thread; the list is reloaded on the main thread, and message 99 redraws it.
            case R.id.action_reversal: {

                stopPlayback();

                try
                {
                    mProDialog = ProgressDialog.show(LawDetailActivity.this, "訊息", "正在更新，請稍候……");

                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 處理頗耗時間物件碼...
                            invertBookmarks();

                            innerHandler.sendEmptyMessage(99);
                        }
                    });

                    t.start();
                }
                catch (Exception e)
                {
                    e.getMessage().toString();
                    e.printStackTrace();
                }
                return true;
            }
            // Same worker pattern as action_reversal, marking every row of the current bookmark.
            case R.id.action_select_all: {

                stopPlayback();

                try
                {
                    mProDialog = ProgressDialog.show(LawDetailActivity.this, "訊息", "正在更新，請稍候……");

                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 處理頗耗時間物件碼...
                            selectAllBookmarks();

                            innerHandler.sendEmptyMessage(99);
                        }
                    });

                    t.start();
                }
                catch (Exception e)
                {
                    e.getMessage().toString();
                    e.printStackTrace();
                }

                return true;
            }
            // Same worker pattern as action_reversal, clearing every row of the current bookmark.
            case R.id.action_unselect_all: {

                stopPlayback();

                try
                {
                    mProDialog = ProgressDialog.show(LawDetailActivity.this, "訊息", "正在更新，請稍候……");

                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 處理頗耗時間物件碼...
                            clearBookmarks();

                            innerHandler.sendEmptyMessage(99);
                        }
                    });

                    t.start();
                }
                catch (Exception e)
                {
                    e.getMessage().toString();
                    e.printStackTrace();
                }

                return true;
            }

            // Same choice dialog as the bookmark-select button, but playback is stopped first and
            // the choice is saved to ek_config so the next onCreate opens this bookmark.
            case R.id.action_menu_select: {

                stopPlayback();

                try
                {
                    final String[] str = LawDbHelper.getBookmarkNames(LawDbHelper.lawNo, LawDbHelper.chapter);
                    AlertDialog.Builder myDialog = new AlertDialog.Builder(LawDetailActivity.this);

                    myDialog.setTitle("請選擇播放選單");
                    myDialog.setSingleChoiceItems(str, -1, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            final String bookmarkName = str[which].toString();

                            String bookmarkId = LawDbHelper.getBookmarkId(LawDbHelper.lawNo, LawDbHelper.chapter, bookmarkName);
                            SharedPreferences settings = getSharedPreferences("ek_config", Context.MODE_PRIVATE);
                            settings.edit().putString(LawDbHelper.lawNo + "_" + LawDbHelper.chapter + "_bookmark_id", bookmarkId).commit();
                            settings.edit().putString(LawDbHelper.lawNo + "_" + LawDbHelper.chapter + "_bookmark_name", bookmarkName).commit();
                            txtBookmarkId.setText(bookmarkId);
                            txtBookmarkName.setText(bookmarkName);

                            reLoadListView(bookmarkId, bookmarkName);
                            toolbar.setTitle(LawDbHelper.lawName + " 選單: " + txtBookmarkName.getText().toString());

                            mAdapter.notifyDataSetChanged();

                            dialog.dismiss();
                        }
                    });
                    myDialog.setNegativeButton(R.string.btn_text_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    myDialog.show();
                }
                catch (Exception e) {
                    e.getMessage().toString();
                    e.printStackTrace();
                }
                return true;
            }

            // Makes a new bookmark as a copy of the current one, under a name that is not empty
            // and not already used in this law and chapter.
            case R.id.action_menu_add: {
                stopPlayback();

                LayoutInflater inflater = LayoutInflater.from(LawDetailActivity.this);

                final View dialogView = inflater.inflate(R.layout.dialog_input, null);
                final EditText nameEdit = dialogView.findViewById(R.id.dialog_input_text);

                //2.建立AlertDialog物件並設定外觀與內容
                AlertDialog.Builder myDialog = new AlertDialog.Builder(LawDetailActivity.this);
                myDialog.setTitle("請輸入新增的選單名稱。。。");
                myDialog.setView(dialogView);

                myDialog.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final String newName = nameEdit.getText().toString();

                        if (newName.length()==0)
                        {
                            AlertDialog.Builder myDialog = new AlertDialog.Builder(LawDetailActivity.this);
                            myDialog.setTitle("訊息...");
                            myDialog.setMessage("新增失敗，不可以是空白...");

                            myDialog.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            myDialog.show();

                            return;
                        }

                        LawDbHelper.newBookmarkName =  newName;
                        // Names must be unique within the law and chapter, since a bookmark chosen
                        // from the list is looked up by its name.
                        if (LawDbHelper.bookmarkExists(LawDbHelper.lawNo, LawDbHelper.chapter, LawDbHelper.newBookmarkName))
                        {
                            AlertDialog.Builder myDialog = new AlertDialog.Builder(LawDetailActivity.this);
                            myDialog.setTitle("新增-提示...");
                            myDialog.setMessage("相同的選單名稱已經存在...");

                            myDialog.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            myDialog.show();

                            return;
                        }

                        String sID = LawDbHelper.generateCode("bookmark_name","BNI");

                        try {

                            final String newBookmarkId = sID;

                            SharedPreferences settings = getSharedPreferences("ek_config", Context.MODE_PRIVATE);
                            // The preference switches to the new id before the copy runs, so the
                            // next onCreate opens the new bookmark.
                            settings.edit().putString(LawDbHelper.lawNo + "_" + LawDbHelper.chapter + "_bookmark_id", newBookmarkId).commit();
                            settings.edit().putString(LawDbHelper.lawNo + "_" + LawDbHelper.chapter + "_bookmark_name", newName).commit();

                            try
                            {
                                mProDialog = ProgressDialog.show(LawDetailActivity.this, "訊息", "正在更新，請稍候……");

                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 處理頗耗時間物件碼...
                                        copyBookmarkRows(LawDbHelper.lawNo, LawDbHelper.chapter, txtBookmarkId.getText().toString(), newBookmarkId, newName);

                                        LawDbHelper.currentBookmarkId = newBookmarkId;
                                        LawDbHelper.currentBookmarkName = newName;

                                        innerHandler.sendEmptyMessage(88);
                                    }
                                });

                                t.start();
                            }
                            catch (Exception e)
                            {
                                e.getMessage().toString();
                                e.printStackTrace();
                            }
                        }
                        catch (Exception e)
                        {
                            String str = e.getMessage().toString();
                            AlertDialog.Builder myDialog = new AlertDialog.Builder(LawDetailActivity.this);
                            myDialog.setTitle("錯誤...");
                            myDialog.setMessage(str);

                            myDialog.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            myDialog.show();
                        }
                    }
                });

                //7.設定"否"(取消)按鈕：
                myDialog.setNegativeButton(R.string.btn_text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                myDialog.show();

                return true;
            }

            case R.id.action_menu_edit: {
                stopPlayback();

                // The id is fixed before the dialog opens, so the rename and the uniqueness check
                // both apply to the bookmark shown at that moment.
                final String strOriBookmarkId =   txtBookmarkId.getText().toString();
                String strOriBookmarkName =   txtBookmarkName.getText().toString();

                LayoutInflater inflater = LayoutInflater.from(LawDetailActivity.this);

                final View dialogView = inflater.inflate(R.layout.dialog_input, null);
                final EditText nameEdit = dialogView.findViewById(R.id.dialog_input_text);

                //2.建立AlertDialog物件並設定外觀與內容
                AlertDialog.Builder myDialog = new AlertDialog.Builder(LawDetailActivity.this);
                myDialog.setTitle(R.string.message_title_info);
                myDialog.setView(dialogView);

                //5.設定"是"(確定)按鈕：
                myDialog.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newStr = nameEdit.getText().toString();

                        if (newStr.length()==0)
                        {
                            AlertDialog.Builder myDialog = new AlertDialog.Builder(LawDetailActivity.this);
                            myDialog.setTitle(R.string.MESSAGE_TITLE_INFO);
                            myDialog.setMessage("請輸入要修改的名稱 。。。");

                            myDialog.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            myDialog.show();

                            return;
                        }

                        LawDbHelper.newBookmarkName =  newStr;

                        // Its own id is excluded, so saving a bookmark under its current name is
                        // allowed.
                        if (LawDbHelper.bookmarkExistsExcept(LawDbHelper.lawNo, LawDbHelper.chapter, LawDbHelper.newBookmarkName, strOriBookmarkId))
                        {
                            AlertDialog.Builder myDialog = new AlertDialog.Builder(LawDetailActivity.this);
                            myDialog.setTitle("修改-提示...");
                            myDialog.setMessage("相同的選單名稱已經存在。。。。。。");

                            myDialog.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            myDialog.show();

                            return;
                        }

                        try
                        {
                            StringBuffer sbSQL = new StringBuffer();

                            // The new name is bound as a parameter; rows match by bookmark_id and
                            // law_no.
                            sbSQL.append(" update law_book set bookmark_name = ? "

                                    + " where 1 = 1 "

                                    + "  AND bookmark_id = '" + txtBookmarkId.getText().toString() + "' "
                                    + "  AND law_no = '" + LawDbHelper.lawNo + "' ");

                            LawDbHelper.bookDb.execSQL(sbSQL.toString(), new Object[] { newStr });

                            // lawItems is not reloaded, so its bookmark_name entries keep the old
                            // name until the next reLoadListView.
                            txtBookmarkName.setText(newStr);

                            SharedPreferences settings = getSharedPreferences("ek_config", Context.MODE_PRIVATE);
                            // The id stays the same; only the saved name changes.
                            settings.edit().putString(LawDbHelper.lawNo + "_" + LawDbHelper.chapter + "_bookmark_id", strOriBookmarkId).commit();
                            settings.edit().putString(LawDbHelper.lawNo + "_" + LawDbHelper.chapter + "_bookmark_name", newStr).commit();

                            txtBookmarkId.setText(strOriBookmarkId);
                            txtBookmarkName.setText(newStr);

                            toolbar.setTitle(LawDbHelper.lawName + " 選單: " + newStr);
                        }
                        catch (Exception e)
                        {
                            String str = e.getMessage().toString();
                            AlertDialog.Builder myDialog = new AlertDialog.Builder(LawDetailActivity.this);
                            myDialog.setTitle("錯誤...");
                            myDialog.setMessage(str);

                            myDialog.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            myDialog.show();
                        }
                    }
                });

                //7.設定"否"(取消)按鈕：
                myDialog.setNegativeButton(R.string.btn_text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                myDialog.show();

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Duplicates every law_book row of the source bookmark under the new id and name, keeping each
     * row's flags and play_count. Returns true only when the insert ran without an exception; the
     * reload in finally runs under the new id in both cases.
     */
    public boolean copyBookmarkRows(String strLawNo, String strChapter, String strFrom, String strTo,  String strToName) {

        boolean blnReturn = false;
        StringBuffer sbSQL = new StringBuffer();

        try
        {
            sbSQL.append("INSERT INTO law_book (" +
                    "    law_no" +
                    "  , law_name" +
                    "  , chapter_layer_1" +
                    "  , law_number" +
                    "  , law_number_sub" +
                    "  , bookmark_id" +
                    "  , bookmark_name" +
                    "  , bookmark" +
                    "  , play_now" +
                    "  , play_count" +
                    "  ) SELECT " +
                    "   law_no" +
                    "  , law_name" +
                    "  , chapter_layer_1" +
                    "  , law_number" +
                    "  , law_number_sub" +
                    "  , ?" +
                    "  , ?" +
                    "  , bookmark" +
                    "  , play_now" +
                    "  , play_count" +
                    " FROM law_book " +
                    "Where bookmark_id = ? "
            );

            // The bound values follow the ? order: new id, new name, then the source id in the
            // WHERE clause.
            LawDbHelper.bookDb.execSQL(sbSQL.toString(), new Object[] { strTo, strToName, strFrom });

            blnReturn = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            reLoadListView(strTo, strToName);
        }

        return blnReturn;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs right after onCreate, when mAdapter is already set. Clearing the flag
        // after use means the name is re-read once per change.
        if(LawDbHelper.bookmarkNameChanged)
        {
            txtBookmarkName.setText(LawDbHelper.getBookmarkName(LawDbHelper.lawNo, LawDbHelper.chapter, txtBookmarkId.getText().toString()));
            mAdapter.notifyDataSetChanged();
            LawDbHelper.bookmarkNameChanged = false;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
