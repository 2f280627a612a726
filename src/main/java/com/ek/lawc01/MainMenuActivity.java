/*
 * Main menu that lists laws from the learn database and passes the chosen one on to later screens.
 * onCreate loads three settings from the "ek_config" preferences into static LawDbHelper fields,
 * copies database files out of the app assets, and opens both databases into LawDbHelper.learnDb
 * and bookDb. It then fills lawItems from law_detail and shows it through the inner
 * LawMenuAdapter. A row click stores the law's number, name, chapter and a derived audio folder in
 * LawDbHelper and opens SplashActivity, so those static fields are the state the next screens
 * read. Ads load into adView unless the stored remove-ad flag is "Y".
 */
package com.ek.lawc01;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainMenuActivity extends AppCompatActivity {
	
	// 廣告互動視窗
	private AdView adView;


	/**
	 * Holds the ad view; its height is forced to 0 when ads are removed.
	 */
	private RelativeLayout adContainer;

	// 法條選單

	private Button removeAdButton;

	/**
	 * One map per law row with keys law_no, law_name, chapter_layer_1, chapter_layer_2 and
	 * law_number. A row's position in this list equals its ListView position, which both the
	 * adapter and the click handler rely on.
	 */
	private List<Map<String, Object>> lawItems = new ArrayList<Map<String, Object>>();
	private ListView menuList;
	/**
	 * Reads lawItems of this activity directly rather than holding its own copy.
	 */
	private LawMenuAdapter menuAdapter;


	
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

		Toolbar toolbar = findViewById(R.id.main_menu_toolbar);

		toolbar.setTitle(getResources().getString(R.string.app_name));
		setSupportActionBar(toolbar);

		// 將會用到的參數一次讀入
		LawDbHelper.removeAd = getSharedPreferences("ek_config", Activity.MODE_PRIVATE).getString("law_remove_ad", "N");
		LawDbHelper.repeat = getSharedPreferences("ek_config", Activity.MODE_PRIVATE).getBoolean("law_repeat", false); //是否重複播放
		LawDbHelper.playSpeed = getSharedPreferences("ek_config", Activity.MODE_PRIVATE).getString("law_speed", "1.0"); //讀取速度

		// The book database is copied only when absent from the databases directory. The learn
		// database is rewritten from assets on every start, so anything written to it is replaced
		// on the next launch.
		try{
			if (! isDatabaseInstalled(LawDbHelper.bookDbName)) {
				copyDatabaseFromAssets(LawDbHelper.bookDbName, true);
			}
			copyDatabaseFromAssets(LawDbHelper.learnDbName, true);
		}catch(Exception e){
			e.printStackTrace();
		}

        try{
			// databasePath only carries each path here: learnDb opens the learn database and
			// bookDb the book database. Afterwards databasePath is left holding the book path.
			LawDbHelper.databasePath = getDatabasePath(LawDbHelper.learnDbName).getPath();
            LawDbHelper.learnDb = openOrCreateDatabase(LawDbHelper.databasePath, Context.MODE_PRIVATE, null);
			LawDbHelper.databasePath = getDatabasePath(LawDbHelper.bookDbName).getPath();
			LawDbHelper.bookDb = openOrCreateDatabase(LawDbHelper.databasePath, Context.MODE_PRIVATE, null);
        }catch (Exception e) {
            e.printStackTrace();
        }

		// 取得作業系統版本
		LawDbHelper.osMajorVersion = getMajorVersion();

		// 讀取法規目前的版本
		getLawVersion();

            // 廣告物件
		adContainer = findViewById(R.id.relMainMenuAd);

		// 去除廣告按鈕 (註冊按鈕)
		removeAdButton = findViewById(R.id.btnRemveAd);

		setupRemoveAdButton();


		// 法條細項選項
		menuList = findViewById(R.id.lvMainMenu);

		// Must follow opening learnDb above, since it queries it, and precede setAdapter so
		// getCount sees the loaded rows.
		loadLawList();

		menuAdapter = new LawMenuAdapter(this);

		menuList.setAdapter(menuAdapter);


		// 當選擇了法條
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// Index maps straight into lawItems because getCount returns lawItems.size().
				Map<String, Object> item = lawItems.get(index);
				String lawNo = item.get("law_no").toString();
				String lawName = item.get("law_name").toString();
				String chapter = item.get("chapter_layer_1").toString();

				LawDbHelper.lawNo			= lawNo;
				LawDbHelper.lawName		= lawName;
				LawDbHelper.chapter		= chapter;

				try{
					// law_no is cut at fixed positions, skipping indexes 1 and 4: "1.23.456" gives
					// "1" + "23" + "456" = "123456". A law_no shorter than 8 characters throws
					// here, and audioFolder keeps its previous value.
					String part1 = lawNo.substring(0, 1);
					String part2 = lawNo.substring(2, 4);
					String part3 = lawNo.substring(5, 8);

					LawDbHelper.audioFolder = part1 + part2 + part3;
				}catch(Exception e){
					e.getMessage().toString();
					e.printStackTrace();
				}

				// Redraws the rows so the highlight follows the newly stored LawDbHelper.lawNo.
				menuAdapter.notifyDataSetChanged();

				Intent intent = new Intent();
				intent.setClass(MainMenuActivity.this, SplashActivity.class);
				startActivity(intent);
				// The menu closes; SplashActivity takes over and opens the detail screen.
				finish();

			}});
		
		// 檢查是否要顯示廣告
		if(LawDbHelper.removeAd.equals("Y")){

			removeAdButton.setVisibility(View.INVISIBLE);
			// 將傾聽廣告窗口大小設定為0
			adContainer.getLayoutParams().height = 0;
		}else{
			setupAds();
		}
		// 一律隱藏去除廣告按鈕
		removeAdButton.setVisibility(View.INVISIBLE);

		
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_about) {
            return true;
        }else if (id == R.id.action_settings) {
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onDestroy() {
		// Detaches adView from its parent layout before destroying it; any exception here is
		// printed and the superclass call still runs.
		try{
			lawItems.clear();
			lawItems = null;

			if(adView != null){
				if (adView.getParent() != null) {
					((ViewGroup) adView.getParent()).removeView(adView);
				}
			}
			adView.destroy();
			adView = null;
		}catch(Exception e){
			e.getMessage().toString();
			e.printStackTrace();
		}

		super.onDestroy();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK){ // 如果按下返回鍵
			// Sends the whole task to the background instead of finishing, so this activity and
			// the open databases stay alive.
			moveTaskToBack(true);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Copies the asset named databaseFileName to the app's database path; the folder is found by
	 * cutting "/name" off the file path, e.g. ".../databases/x.db" gives ".../databases". With
	 * copyOverExistingDatabase true the file is written at once, so the exists check that follows
	 * finds it and skips the second copy. With false it is written only when missing. Returns true
	 * after the copy, false on any exception, e.g. a missing asset.
	 */
	public boolean copyDatabaseFromAssets(String databaseFileName, boolean copyOverExistingDatabase) {
        AssetManager assets = getAssets();

        try {
            InputStream input = assets.open(databaseFileName);

            String newDatabaseFilePath = getDatabasePath(databaseFileName).getPath();
            String newDatabaseDirectoryPath = newDatabaseFilePath.replace("/" + databaseFileName, "");

            File newDatabaseDirectory = new File(newDatabaseDirectoryPath);

			try{
				if (!newDatabaseDirectory.exists()) {
					newDatabaseDirectory.mkdir();
				}
			}catch(Exception e){
			}

            File newDatabaseFile = new File(newDatabaseFilePath);

            if (copyOverExistingDatabase) {
                FileOutputStream output = new FileOutputStream(newDatabaseFile);
                LawDbHelper.copyStream(input, output);
            }

            if (!newDatabaseFile.exists()) {
                FileOutputStream output = new FileOutputStream(newDatabaseFile);
                LawDbHelper.copyStream(input, output);
            }

            Thread.sleep(100);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

	/**
	 * 判斷資料庫檔是否在建立連線之前已被安裝過
	 *
	 * @param databaseFileName
	 * @return Boolean
	 */
	private boolean isDatabaseInstalled(String databaseFileName) {
		AssetManager assets = getAssets();

		try {
			// Opening the asset first makes a missing asset throw, so the method returns false for
			// names not shipped in assets.
			assets.open(databaseFileName).close();

			String databaseFilePath = getDatabasePath(databaseFileName).getPath();
			File databaseFile = new File(databaseFilePath);

			return databaseFile.exists();
		}catch (Exception e){
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * 讀取法規目前的版本
	 */
	public int getLawVersion(){
	    // Reads ver from the first row of law_detail in learnDb. Returns 0 when the query or
	    // the number parse fails, e.g. a table with no rows or a non-numeric ver.
	    int iDbVersion;
	    Cursor cursor = null;
        try{
            String  selectSQL =   "Select ver from law_detail limit 1";

            cursor = LawDbHelper.learnDb.rawQuery(selectSQL, null);

            cursor.moveToFirst();

            do {

                iDbVersion = Integer.parseInt(cursor.getString(0));

            } while (cursor.moveToNext());

        }catch(Exception e){
            return 0;
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return iDbVersion;
    }

	// 取得作業系統主版本號
	public static int getMajorVersion() {
		String versionString = "";
		try {
			versionString = String.valueOf(Build.VERSION.RELEASE);
			versionString = versionString.substring(0, versionString.indexOf("."));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Integer.valueOf(versionString);
	}

	/**
	 * Loads a banner into the adView from the layout; a failed load is only logged under the tag
	 * "Ads", and any exception is swallowed, leaving no ad.
	 */
	private void setupAds(){
		try{
			String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			MainMenuActivity.md5Hex(android_id).toUpperCase();
			adView = findViewById(R.id.adView);

			RequestConfiguration configuration =
					new RequestConfiguration.Builder()
							.setTestDeviceIds(Collections.singletonList("YOUR_TEST_DEVICE_ID"))
							.build();
			MobileAds.setRequestConfiguration(configuration);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

			// 廣告載入失敗時記錄錯誤
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError adError) {
					adError.getMessage();
					adError.getDomain();
					adError.getCause();
					adError.getCode();
					Log.d("Ads", adError.toString());
				}
			});
		}catch(Exception e){
			e.getMessage().toString();
		}
	}
	/**
	 * Hashes src's bytes in the platform default charset. Each byte is masked with 0xFF so
	 * negatives map to 0..255, then padded to two hex digits: -1 becomes "ff", 10 becomes "0a".
	 * Yields 32 lowercase hex characters, or "" if MD5 is unavailable.
	 */
	public static final String md5Hex (String src) {
		try {
			MessageDigest md5 = MessageDigest.getInstance ("MD5");

			md5.update (src.getBytes());
			byte[] digest=md5.digest();

			StringBuffer result=new StringBuffer();
			for (int i=0;i<digest.length;i++) {
				String hexStr = Integer.toHexString(digest[i]&0xFF);
				while(hexStr.length ()<2){
					hexStr = "0" + hexStr;
				}
				result.append(hexStr);
			}

			return result.toString ();

		} catch (NoSuchAlgorithmException e) {
		}
		return "";
	}

	/**
	 * 前往去除廣告畫面
	 */
	private void setupRemoveAdButton(){
		// 去除廣告按鈕的處理
		removeAdButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainMenuActivity.this, RemoveAdActivity.class);

				startActivity(intent);

				finish();
			}
		});
	}
	/**
	 * Grouping by law_no, law_name and chapter_layer_1 gives one row per law and chapter, ordered
	 * by law_no then law_number; the five columns are read by position 0 to 4 below.
	 */
	private void loadLawList(){
		String  selectSQL =   "select law_no" +
				" , law_name" +
				" , chapter_layer_1" +
				" , chapter_layer_2" +
				" , law_number" +
				" from law_detail" +
				"  group by law_no" +
				" , law_name" +
				" , chapter_layer_1 " +
				"      order by law_no" +
				" , law_number" +
				" , chapter_layer_1" +
				" , chapter_layer_2" +
				" , law_number  ";


		Cursor cursor = LawDbHelper.learnDb.rawQuery(selectSQL, null);

		cursor.moveToFirst();

		// 清空法條清單
		lawItems.clear();

		// A row whose read throws is printed and left out, so lawItems can be shorter than the
		// cursor.
		do {

			try{

				HashMap<String, Object> item = new HashMap<String, Object>();

				item.put("law_no", cursor.getString(0));
				item.put("law_name", cursor.getString(1));
				item.put("chapter_layer_1", cursor.getString(2));
				item.put("chapter_layer_2", cursor.getString(3));
				item.put("law_number", cursor.getString(4));

				lawItems.add(item);


			}catch(Exception e){
				e.getMessage().toString();
				System.out.println(e.getMessage().toString());
			}
		} while (cursor.moveToNext());

		cursor.close();

	}

	/**
	 * Caches one row's three TextViews; stored as the row view's tag.
	 */
	public static class LawRowHolder {
		public TextView lawNoView;
		public TextView lawNameView;
		public TextView chapterView;

	}
	/**
	 * getItem returns null and getItemId 0, so callers read row data from lawItems by position
	 * rather than through the adapter.
	 */
	public class LawMenuAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public LawMenuAdapter(Context context) {
			super();

			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return lawItems.size();
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}


		@Override
		public View getView(int index, View cell, ViewGroup parent) {
			cell = inflater.inflate(R.layout.row_menu, null);

			try {
				// 主要的法條項目檢視
				if (cell != null && cell.getTag() != null) {
					// 如果有看過了，優化顯示效能
					LawRowHolder holder = (LawRowHolder) cell.getTag();
					holder.lawNoView = cell.findViewById(R.id.txtDbLawNo);
					holder.lawNameView = cell.findViewById(R.id.txtDbLawName);
					holder.chapterView = cell.findViewById(R.id.txtDbLawChapterLayer1);

					Map<String, Object> item = lawItems.get(index);
					holder.lawNoView.setText(item.get("law_no").toString());
					holder.lawNameView.setText(item.get("law_name").toString());
					holder.chapterView.setText(item.get("chapter_layer_1").toString());

				} else {
					// Builds a new holder, sets a minimum row height of 120 pixels, fills the
					// three texts and picks the background colour before tagging the row.
					cell = inflater.inflate(R.layout.row_menu, parent, false);

					LawRowHolder holder = new LawRowHolder();

					RelativeLayout rlDbMenu = cell.findViewById(R.id.rlDbMenu);
					rlDbMenu.setMinimumHeight(120);
					holder.lawNoView = cell.findViewById(R.id.txtDbLawNo);
					holder.lawNameView = cell.findViewById(R.id.txtDbLawName);
					holder.chapterView = cell.findViewById(R.id.txtDbLawChapterLayer1);

					Map<String, Object> item = lawItems.get(index);
					String lawNo = item.get("law_no").toString();

					holder.lawNoView.setText(item.get("law_no").toString());
					holder.lawNameView.setText(item.get("law_name").toString());
					holder.chapterView.setText(item.get("chapter_layer_1").toString());


					// The law picked last (LawDbHelper.lawNo, set on click) is drawn light
					// blue; every other row is white.
					if(lawNo.equals(LawDbHelper.lawNo)){

						// 上次選過的法規資訊，改變顯示
						rlDbMenu.setBackgroundColor(getResources().getColor(R.color.md_light_blue_100));

					}else{
						rlDbMenu.setBackgroundColor(getResources().getColor(R.color.md_white_1000));
					}

					// Lets a later getView call reach the cached views through the tag.
					cell.setTag(holder);

				}
			} catch (Exception e) {
				e.getMessage().toString();
				e.printStackTrace();

			}
			return cell;
		}
	}

}
