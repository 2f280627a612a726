/*
 * Lets the user edit the named article lists of the current law and chapter, which are held in the
 * static LawDbHelper state. Each list is a bookmark_name row plus law_book rows that share its
 * bookmark_id; each law_book row carries a selected flag (bookmark) and a play count.
 * bookmarkIdText holds the current list id and favesSelectedText its name. loadBookmarks joins
 * law_detail with law_book for that id and the search text into bookmarkRows, and BookmarkAdapter
 * renders those rows. Row checkboxes, the repeat-count button, the select-all and clear-all
 * buttons and the pick dialog write to law_book or change the current id, then reload; the menu
 * adds, deletes or renames a list.
 */
package com.ek.lawc01;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State shared between the adapter and every listener lives here: bookmarkRows, adapter and the
 * two label views. All queries and updates go through LawDbHelper.bookDb from UI callbacks, and
 * each write is followed by loadBookmarks and notifyDataSetChanged so the screen matches the
 * database.
 */
public class LawBookmarkActivity extends AppCompatActivity {

	/**
	 * Holds one row's views and is stored on the row with setTag. The recycled branch of getView
	 * reads it back, looks every view up again and refills its text.
	 */
	public static class ViewHolder {
		public TextView idText;
		public TextView lawNoText;
		public TextView lawNameText;
		public TextView lawNumberText;
		public TextView lawNumberSubText;
		public TextView lawNumberCaptionText;
		public TextView lawContentText;
		public TextView rowBookmarkIdText;
		public CheckBox bookmarkCheck;
		public CheckBox playNowCheck;
		public TextView lawBookIdText;
		public TextView repeatCountText;
		public Button repeatCountButton;
	}

	/**
	 * The banner view, found and loaded in initAds once the layout is set.
	 */
	private AdView adView;

	/**
	 * Draws bookmarkRows one map per row. The count comes straight from that list, so a change
	 * shows only after loadBookmarks has rebuilt it and notifyDataSetChanged has been called.
	 */
	public class BookmarkAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public BookmarkAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return bookmarkRows.size();
		}

		/**
		 * No row object is exposed: getItem gives null and getItemId gives 0 for every position.
		 * getView reads bookmarkRows by position instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0L;
		}

		/**
		 * Either inflates and binds a new row or refills a recycled one from
		 * bookmarkRows.get(position). Any exception is caught and printed, and the row is returned
		 * bound as far as the code got.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			try {
				// A convertView without a holder tag is handled like a missing one. Because setTag
				// is the last step of this branch, a row whose binding threw stays untagged and is
				// inflated afresh the next time.
				if (rowView == null || convertView.getTag() == null) {
					rowView = this.inflater.inflate(R.layout.row_law_bookmark, parent, false);
					holder = new ViewHolder();
					RelativeLayout rowLayout = rowView.findViewById(R.id.rlDbLawdetail);
					// The value is in pixels, so rows are at least 120 px tall whatever their
					// content.
					rowLayout.setMinimumHeight(120);
					holder.idText = rowView.findViewById(R.id.txtDbLawDetailRow_id);
					holder.lawNoText = rowView.findViewById(R.id.txtDbLawDetailRow_LawNo);
					holder.lawNameText = rowView.findViewById(R.id.txtDbLawDetailRow_LawName);
					holder.lawNumberCaptionText = rowView.findViewById(R.id.txtDbLawDetailRow_LawNumberText);
					holder.lawNumberText = rowView.findViewById(R.id.txtDbLawDetailRow_LawNumber);
					holder.lawNumberSubText = rowView.findViewById(R.id.txtDbLawDetailRow_LawNumberSub);
					holder.lawContentText = rowView.findViewById(R.id.txtDbLawDetailRow_LawContent);
					// This view id is the same one lawBookIdText uses. Both fields point at one
					// TextView, so the law_book_id written to lawBookIdText replaces the bookmark_id
					// written to rowBookmarkIdText.
					holder.rowBookmarkIdText = rowView.findViewById(R.id.txtDbLawDetailRow_LawBook_ID);
					holder.bookmarkCheck = rowView.findViewById(R.id.chkLawDetail_Bookmark);
					holder.playNowCheck = rowView.findViewById(R.id.chkLawDetail_Play_Now);
					// The play-now box still gets its checked state and id text below, but it
					// stays hidden on this screen.
					holder.playNowCheck.setVisibility(View.INVISIBLE);
					holder.lawBookIdText = rowView.findViewById(R.id.txtDbLawDetailRow_LawBook_ID);
					holder.repeatCountButton = rowView.findViewById(R.id.btnBookmarkRepeatCount);
					holder.repeatCountText = rowView.findViewById(R.id.txtDbLawBookmarkRow_Repeat_Count);

					// cursor.getString returns null for SQL NULL, and every value below is turned
					// into a string. A null column therefore throws into the catch of getView, and the
					// row is returned only partly bound.
					Map<String, Object> map = bookmarkRows.get(position);

					String a_id = map.get("_id").toString();
					String a_law_no = map.get("law_no").toString();
					String a_law_name = map.get("law_name").toString();
					String a_chapter_layer_1 = map.get("chapter_layer_1").toString();
					String a_chapter_layer_2 = map.get("chapter_layer_2").toString();
					String a_chapter_layer_3 = map.get("chapter_layer_3").toString();
					String a_law_number = map.get("law_number").toString();
					String a_law_number_sub = map.get("law_number_sub").toString();
					String a_law_number_text = map.get("law_number_text").toString();
					String a_law_content = map.get("law_content").toString();
					String a_bookmark_id = map.get("bookmark_id").toString();
					String a_bookmark_name = map.get("bookmark_name").toString();
					String a_bookmark = map.get("bookmark").toString();
					String a_play_now = map.get("play_now").toString();
					String a_law_book_id = map.get("law_book_id").toString();
					String a_repeat_count = map.get("repeat_count").toString();

					// The button shows the law_book _id, not the count. Its click handler reads
					// that label back as the row key, and the count itself goes to
					// repeatCountText.
					holder.repeatCountButton.setText(a_law_book_id);

					holder.idText.setText(a_id);
					holder.lawNoText.setText(a_law_no);
					holder.lawNameText.setText(a_law_name);
					holder.lawNumberCaptionText.setText(a_law_number_text);
					holder.lawNumberText.setText(a_law_number);
					holder.lawNumberSubText.setText(a_law_number_sub);
					holder.lawContentText.setText(a_law_content);
					holder.rowBookmarkIdText.setText(a_bookmark_id);
					// Only the value 1 counts as checked. A non-numeric value throws
					// NumberFormatException, which getView catches.
					if (Integer.valueOf(a_bookmark) == 1) {
						holder.bookmarkCheck.setChecked(true);
					} else {
						holder.bookmarkCheck.setChecked(false);
					}
					// The click handlers read the law_book id back from this text rather than
					// capturing position, so a recycled row acts on whichever record it shows now.
					// The recycled branch must keep setting this text, and the repeat-count button's
					// label, for that to hold.
					holder.bookmarkCheck.setText(a_law_book_id);

					// Uses the same rule as bookmark: only 1 checks the hidden play-now box.
					if (Integer.valueOf(a_play_now) == 1) {
						holder.playNowCheck.setChecked(true);
					} else {
						holder.playNowCheck.setChecked(false);
					}
					holder.playNowCheck.setText(a_law_book_id);

					holder.lawBookIdText.setText(a_law_book_id);
					holder.repeatCountText.setText(a_repeat_count);

					int colorId = 0;
					// Example: a row with law_number 12 and law_number_sub 0 is tinted light blue
					// only when both selected values are the strings 12 and 0. Every other row
					// gets a white background.
					if (selectedLawNumber.equals(a_law_number) && selectedLawNumberSub.equals(a_law_number_sub)) {
						colorId = R.color.md_light_blue_100;
					} else {
						colorId = R.color.md_white_1000;
					}
					rowLayout.setBackgroundColor(getResources().getColor(colorId));

					// A CheckBox flips its state before onClick runs, so isChecked already gives
					// the new state. Example: ticking a box whose text is 57 runs Update law_book
					// set bookmark = 1 Where _id = 57 and then reloads every row.
					holder.bookmarkCheck.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							// findViewById called on a view returns that view when its own id
							// matches, so this is the box that was clicked.
							CheckBox aCheckBox = view.findViewById(R.id.chkLawDetail_Bookmark);
							String a_ID = aCheckBox.getText().toString();
							StringBuffer strSql = new StringBuffer();
							if (aCheckBox.isChecked()) {
								strSql.append("Update law_book set bookmark = 1 Where ").append("_id = " + a_ID + "  ");
							} else {
								strSql.append("Update law_book set bookmark = 0 Where ").append("_id = " + a_ID + "  ");
							}
							LawDbHelper.bookDb.execSQL(strSql.toString());

							loadBookmarks();
							adapter.notifyDataSetChanged();
						}

					});

					// Opens a numeric prompt and writes the entered number to law_book.play_count
					// for the row whose _id is the button label. The list shows that column as
					// repeat_count.
					holder.repeatCountButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							Button aButton = view.findViewById(R.id.btnBookmarkRepeatCount);
							String a_ID = aButton.getText().toString();
							final EditText a_EditText = new EditText(view.getContext());
							a_EditText.setInputType(InputType.TYPE_CLASS_NUMBER);
							// The dialog has only an OK button. Backing out or tapping outside
							// closes it with no write.
							AlertDialog.Builder dialog_builder = new AlertDialog.Builder(view.getContext());
							dialog_builder.setTitle("Info...");
							dialog_builder.setMessage("請輸入要播放的次數！");
							dialog_builder.setView(a_EditText);
							dialog_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									String iCount = a_EditText.getText().toString();
									// An empty entry leaves play_count unchanged.
									// TYPE_CLASS_NUMBER above limits the keyboard to digits.
									if (iCount.length() == 0) {
										return;
									}
									StringBuffer strSql = new StringBuffer();
									// Example: entering 3 on the row labelled 57 sets play_count =
									// 3 where _id = 57, and the reload then shows 3 in that row's
									// repeat count.
									strSql.append("Update law_book set play_count = " + iCount + " Where ").append("_id = " + a_ID + "  ");
									LawDbHelper.bookDb.execSQL(strSql.toString());

									loadBookmarks();
									adapter.notifyDataSetChanged();
								}
							});
							dialog_builder.show();

						}

					});

					// Tagging marks the row as bound, so the next getView that receives it takes
					// the recycled branch.
					rowView.setTag(holder);
				} else {
					// Recycled row: look the views up again and refresh their texts
					holder = (ViewHolder) rowView.getTag();
					holder.idText = rowView.findViewById(R.id.txtDbLawDetailRow_id);
					holder.lawNoText = rowView.findViewById(R.id.txtDbLawDetailRow_LawNo);
					holder.lawNameText = rowView.findViewById(R.id.txtDbLawDetailRow_LawName);
					holder.lawNumberCaptionText = rowView.findViewById(R.id.txtDbLawDetailRow_LawNumberText);
					holder.lawNumberText = rowView.findViewById(R.id.txtDbLawDetailRow_LawNumber);
					holder.lawNumberSubText = rowView.findViewById(R.id.txtDbLawDetailRow_LawNumberSub);
					holder.lawContentText = rowView.findViewById(R.id.txtDbLawDetailRow_LawContent);
					holder.rowBookmarkIdText = rowView.findViewById(R.id.txtDbLawDetailRow_LawBook_ID);
					holder.bookmarkCheck = rowView.findViewById(R.id.chkLawDetail_Bookmark);
					holder.playNowCheck = rowView.findViewById(R.id.chkLawDetail_Play_Now);
					holder.playNowCheck.setVisibility(View.INVISIBLE);
					holder.lawBookIdText = rowView.findViewById(R.id.txtDbLawDetailRow_LawBook_ID);
					holder.repeatCountButton = rowView.findViewById(R.id.btnBookmarkRepeatCount);
					holder.repeatCountText = rowView.findViewById(R.id.txtDbLawBookmarkRow_Repeat_Count);

					Map<String, Object> map = bookmarkRows.get(position);

					String a_id = map.get("_id").toString();
					String a_law_no = map.get("law_no").toString();
					String a_law_name = map.get("law_name").toString();
					map.get("chapter_layer_1").toString();
					map.get("chapter_layer_2").toString();
					map.get("chapter_layer_3").toString();
					String a_law_number = map.get("law_number").toString();
					String a_law_number_sub = map.get("law_number_sub").toString();
					String a_law_number_text = map.get("law_number_text").toString();
					String a_law_content = map.get("law_content").toString();
					String a_bookmark_id = map.get("bookmark_id").toString();
					map.get("bookmark_name").toString();
					String a_bookmark = map.get("bookmark").toString();
					String a_play_now = map.get("play_now").toString();
					String a_law_book_id = map.get("law_book_id").toString();
					String a_repeat_count = map.get("repeat_count").toString();

					holder.repeatCountButton.setText(a_law_book_id);

					holder.idText.setText(a_id);
					holder.lawNoText.setText(a_law_no);
					holder.lawNameText.setText(a_law_name);
					holder.lawNumberCaptionText.setText(a_law_number_text);
					holder.lawNumberText.setText(a_law_number);
					holder.lawNumberSubText.setText(a_law_number_sub);
					holder.lawContentText.setText(a_law_content);
					holder.rowBookmarkIdText.setText(a_bookmark_id);
					// Same rule as the new-row branch: a row is checked only for the value 1.
					holder.bookmarkCheck.setChecked(Integer.valueOf(a_bookmark) == 1);
					holder.bookmarkCheck.setText(a_law_book_id);
					holder.playNowCheck.setChecked(Integer.valueOf(a_play_now) == 1);
					holder.playNowCheck.setText(a_law_book_id);
					holder.lawBookIdText.setText(a_law_book_id);
					holder.repeatCountText.setText(a_repeat_count);
				}
			} catch (Exception e) {
				e.getMessage().toString();
				e.printStackTrace();
			}
			return rowView;
		}

	}

	private EditText searchEdit;
	private ListView listView;
	private BookmarkAdapter adapter;

	/**
	 * One HashMap per result row, keyed by the names getView reads. Note the renamed keys:
	 * law_book._id is stored as law_book_id and play_count as repeat_count. Only loadBookmarks
	 * fills it.
	 */
	private List<Map<String, Object>> bookmarkRows = new ArrayList<>();

	private ImageButton selectAllButton;
	private ImageButton unselectAllButton;

	private ImageButton favesSelectedButton;
	private TextView favesSelectedText;
	/**
	 * Holds the current list id. Every query and update on this screen reads the list to act on
	 * from this label's text.
	 */
	private TextView bookmarkIdText;

	/**
	 * getView tints a row when its law_number and law_number_sub equal these two values.
	 */
	private String selectedLawNumber = "";
	private String selectedLawNumberSub = "";

	/**
	 * Registers one test device id for the whole process, then loads the banner. A failed load is
	 * only logged under the Ads tag. Any exception during setup is printed and ignored, so the
	 * screen still opens without ads.
	 */
	private void initAds() {
		try {
			adView = findViewById(R.id.adView);
			RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
			// The id is passed as given; an ad request from a device that matches it receives test
			// ads.
			builder.setTestDeviceIds(Collections.singletonList("C575B9FED9F253C3F36A62A3F1E7496C"));
			RequestConfiguration configuration = builder.build();
			MobileAds.setRequestConfiguration(configuration);

			adView.loadAd(new AdRequest.Builder().build());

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

		} catch (Exception e) {
			e.getMessage().toString();
			e.printStackTrace();

		}
	}

	/**
	 * After confirmation, marks every article of the current law in the current list as selected,
	 * then reloads the rows.
	 */
	private void bindSelectAllButton() {
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String a_text = favesSelectedText.getText().toString();
				// compareTo returns 0 only for an equal string, so the guard fires only while the
				// label still holds exactly this prompt text, meaning no list has been chosen.
				int a_comp = a_text.compareTo("請選擇播放選單");
				if (a_comp == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(LawBookmarkActivity.this);
					builder.setTitle(R.string.message_title_info);
					builder.setMessage("請先增加選單");
					builder.setNegativeButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});
					builder.show();
					return;
				}
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(LawBookmarkActivity.this);
					builder.setTitle("提示...");
					builder.setMessage(("確定要全選???"));
					builder.setPositiveButton(LawBookmarkActivity.this.getResources().getString(R.string.btn_text_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// select all
							StringBuffer strSql = new StringBuffer();
							// Only rows of the current law (LawDbHelper.lawNo) in the list
							// shown in bookmarkIdText are changed; other lists keep their
							// selections.
							strSql.append(" update law_book set bookmark = 1 ").append(" where 1 = 1 ").append(" AND law_no = '" + LawDbHelper.lawNo + "' ").append(" AND bookmark_id = '" + bookmarkIdText.getText().toString() + "' ");
							// Example: with lawNo L1 and list id BNI12 this runs update law_book
							// set bookmark = 1 where 1 = 1 AND law_no = 'L1' AND bookmark_id =
							// 'BNI12'.
							LawDbHelper.bookDb.execSQL(strSql.toString());

							loadBookmarks();
							adapter.notifyDataSetChanged();
						}

					});
					builder.setNegativeButton(LawBookmarkActivity.this.getResources().getString(R.string.btn_text_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});
					builder.show();
					return;
				} catch (Exception e) {
					e.getMessage().toString();
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Works like select-all with bookmark = 0 over the same law and list, but without the check on
	 * the label.
	 */
	private void bindUnselectAllButton() {
		unselectAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(LawBookmarkActivity.this);
					builder.setTitle("提示...");
					builder.setMessage("確定要全部取消???");
					builder.setPositiveButton(LawBookmarkActivity.this.getResources().getString(R.string.btn_text_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							StringBuffer strSql = new StringBuffer();
							strSql.append(" update law_book set bookmark = 0 ").append(" where 1 = 1 ").append(" AND law_no = '" + LawDbHelper.lawNo + "' ").append(" AND bookmark_id = '" + bookmarkIdText.getText().toString() + "' ");
							LawDbHelper.bookDb.execSQL(strSql.toString());

							loadBookmarks();
							adapter.notifyDataSetChanged();
						}

					});
					builder.setNegativeButton(LawBookmarkActivity.this.getResources().getString(R.string.btn_text_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});
					builder.show();
					return;
				} catch (Exception e) {
					e.getMessage().toString();
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Rebuilds bookmarkRows for the list id in bookmarkIdText and the text in searchEdit; every
	 * caller follows it with notifyDataSetChanged. Columns are read by index, so the SELECT order
	 * and the map keys must change together.
	 */
	private void loadBookmarks() {

		StringBuffer strSql1 = new StringBuffer();

		// The list's law_book values for each article whose content holds the search text. Rows
		// are sorted by law_number, then law_number_sub.
		strSql1.append(" SELECT ").append("  law_detail._id ").append("  ,law_detail.law_no ").append("  ,law_detail.law_name ").append("  ,law_detail.chapter_layer_1 ").append("  ,law_detail.chapter_layer_2 ").append("  ,law_detail.chapter_layer_3 ").append("  ,law_detail.law_number ").append("  ,law_detail.law_number_sub ").append("  ,law_detail.law_number_text ").append("  ,law_detail.law_content ").append("  ,law_book.bookmark_id ").append("  ,law_book.bookmark_name ").append("  ,law_book.bookmark ").append("  ,law_book.play_now ").append("  ,law_book._id ").append("  ,law_book.play_count ").append(" FROM law_detail ").append(" JOIN law_book ON law_book.law_no = law_detail.law_no AND law_book.law_number = law_detail.law_number AND law_book.law_number_sub = law_detail.law_number_sub ").append(" WHERE 1 = 1 ").append(" AND (law_detail.law_no = '" + LawDbHelper.lawNo + "' ) ").append(" AND law_book.bookmark_id = ? AND law_detail.law_content LIKE '%' || ? || '%' ").append(" order by law_detail.law_number, law_detail.law_number_sub ");
		// The list id and the search text are bound as arguments, while the law number is written
		// into the SQL text. An empty search gives '%%', which matches any non-null content. A %
		// or _ typed by the user acts as a LIKE wildcard.
		Cursor cursor = LawDbHelper.bookDb.rawQuery(strSql1.toString(), new String[] { bookmarkIdText.getText().toString(), searchEdit.getText().toString() });

		// On an empty cursor the do-while still runs its body once. The first column read then
		// throws before bookmarkRows.add, so the list ends up empty.
		cursor.moveToFirst();
		int rows_num = cursor.getCount();
		// The list is cleared only after rawQuery returns, so a query that throws leaves the
		// previous rows in place.
		bookmarkRows.clear();
		do {
			try {
				Map<String, Object> map = new HashMap<String, Object>();

				// getString returns any column as text, so an integer id such as 57 arrives as the
				// string 57, which getView shows directly.
				map.put("_id", cursor.getString(0));
				map.put("law_no", cursor.getString(1));
				map.put("law_name", cursor.getString(2));
				map.put("chapter_layer_1", cursor.getString(3));
				map.put("chapter_layer_2", cursor.getString(4));
				map.put("chapter_layer_3", cursor.getString(5));
				map.put("law_number", cursor.getString(6));
				map.put("law_number_sub", cursor.getString(7));
				map.put("law_number_text", cursor.getString(8));
				map.put("law_content", cursor.getString(9));
				map.put("bookmark_id", cursor.getString(10));
				map.put("bookmark_name", cursor.getString(11));

				cursor.getString(12).equals("1");
				map.put("bookmark", cursor.getString(12));
				map.put("play_now", cursor.getString(13));
				map.put("law_book_id", cursor.getString(14));
				map.put("repeat_count", cursor.getString(15));

				bookmarkRows.add(map);
			} catch (Exception e) {
				String msg = e.getMessage().toString();
				System.out.println(e.getMessage().toString());
				String err = e.getMessage().toString();
			}
		} while (cursor.moveToNext());
		// Closed right after the loop; bookmarkRows holds copies of the strings, so nothing reads
		// the cursor later.
		cursor.close();
	}

	/**
	 * Asks for a name and, if it is non-empty and not already used for this law and chapter,
	 * creates a list with that name. The current list and labels on screen are not changed.
	 */
	private void showAddBookmarkDialog() {

		final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_input, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("請輸入新增的選單名稱。。。");

		builder.setView(dialogView);
		builder.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				EditText input = dialogView.findViewById(R.id.dialog_input_text);
				String aInputValue = input.getText().toString();
				// Only the length is checked, so a name made only of spaces is accepted.
				if (aInputValue.length() == 0) {
					AlertDialog.Builder dialog_builder = new AlertDialog.Builder(LawBookmarkActivity.this);
					dialog_builder.setTitle("訊息...");
					dialog_builder.setMessage(("新增失敗，不可以是空白..."));
					dialog_builder.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog_builder.show();
					return;
				}

				// LawDbHelper.newBookmarkName is set to the typed name so the duplicate check below
				// tests that name.
				LawDbHelper.newBookmarkName = aInputValue;
				if (LawDbHelper.bookmarkExists(LawDbHelper.lawNo, LawDbHelper.chapter, LawDbHelper.newBookmarkName)) {
					AlertDialog.Builder dialog_builder = new AlertDialog.Builder(LawBookmarkActivity.this);
					dialog_builder.setTitle("新增-提示...");
					dialog_builder.setMessage(("相同的選單名稱已經存在..."));
					dialog_builder.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog_builder.show();
					return;
				}
				// The generated id becomes both the bookmark_id of the new bookmark_name row and
				// the list id passed to copyLawToBookmark.
				String id = LawDbHelper.generateCode("bookmark_name", "BNI");
				try {

					// The insert and the copy run between beginTransaction and endTransaction on
					// bookDb.
					LawDbHelper.bookDb.beginTransaction();

					StringBuffer strSql = new StringBuffer();
					strSql.append(" INSERT INTO bookmark_name ").append(" ( law_no").append(", bookmark_name").append(", bookmark_id) ").append(" values   ").append(" ( ? ").append(", ? ").append(", ? ) ").append("  ");
					LawDbHelper.bookDb.execSQL(strSql.toString(), new Object[] { LawDbHelper.lawNo, aInputValue, id });

					strSql.setLength(0);

					// Copies every law_detail row of the current chapter into law_book under the new
					// list id with bookmark = 1, so a new list starts with every article selected.
					LawDbHelper.copyLawToBookmark(LawDbHelper.lawNo, LawDbHelper.chapter, id, aInputValue);

					// Reached only when both the insert and the copy returned. If either throws,
					// endTransaction in finally rolls back the bookmark_name insert, and the
					// message is shown instead.
					LawDbHelper.bookDb.setTransactionSuccessful();

					AlertDialog.Builder alert = new AlertDialog.Builder(LawBookmarkActivity.this);
					String a_message = "新增完成..." + aInputValue;
					alert.setTitle("訊息...");
					alert.setMessage(a_message);
					alert.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alert.show();

				} catch (Exception e) {
					String a_message = e.getMessage().toString();
					AlertDialog.Builder alert = new AlertDialog.Builder(LawBookmarkActivity.this);

					alert.setTitle("錯誤...");
					alert.setMessage(a_message);
					alert.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alert.show();
				} finally {
					LawDbHelper.bookDb.endTransaction();
				}

			}

		});
		builder.setNegativeButton(R.string.btn_text_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();

	}

	/**
	 * Deletes the current list after confirmation and then switches the screen to the list that
	 * getBookmarkPair returns.
	 */
	private void showDeleteBookmarkDialog() {
		try {
			// Get the number of bookmarks
			int countBookmarks = LawDbHelper.countBookmarks(LawDbHelper.lawNo, LawDbHelper.chapter);
			// With exactly one list left the deletion is refused, so the screen always has a list
			// to fall back to. With two or more lists the confirmation opens.
			if (countBookmarks == 1) {
				AlertDialog.Builder dialog_builder = new AlertDialog.Builder(LawBookmarkActivity.this);
				dialog_builder.setTitle(R.string.MESSAGE_TITLE_INFO);
				dialog_builder.setMessage(("最少要留一個選單，無法全部刪除.。。。"));
				dialog_builder.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog_builder.show();
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("刪除提示...");
			builder.setMessage(("確定要移除???"));
			builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {

						// Both deletes share one transaction, so the list's name row and its
						// law_book rows are removed together or not at all.
						LawDbHelper.bookDb.beginTransaction();

						StringBuffer strSql = new StringBuffer();
						strSql.append(" delete from bookmark_name ").append(" where 1 = 1 ").append(" AND law_no = '" + LawDbHelper.lawNo + "' ").append(" AND bookmark_id = '" + bookmarkIdText.getText().toString() + "' ");
						LawDbHelper.bookDb.execSQL(strSql.toString());

						strSql.setLength(0);
						strSql.append(" delete from law_book ").append(" where 1 = 1 ").append(" AND law_no = '" + LawDbHelper.lawNo + "' ").append(" AND bookmark_id = '" + bookmarkIdText.getText().toString() + "' ");
						LawDbHelper.bookDb.execSQL(strSql.toString());

						LawDbHelper.bookDb.setTransactionSuccessful();
					} catch (Exception e) {
						String a_message1 = e.getMessage().toString();
						AlertDialog.Builder alert = new AlertDialog.Builder(LawBookmarkActivity.this);
						alert.setTitle("錯誤...");
						alert.setMessage(a_message1);
						alert.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}

						});
						alert.show();
					} finally {
						LawDbHelper.bookDb.endTransaction();
						// This finally runs after success and after failure, so the screen always
						// moves to the list that getBookmarkPair returns.
						ArrayList<String> id_name1 = LawDbHelper.getBookmarkPair(LawDbHelper.lawNo, LawDbHelper.chapter);
						// Must run before bookmarkIdText is overwritten on the next line, because
						// the deleted list's id is read from that label here.
						pointPlayerAt(bookmarkIdText.getText().toString(), id_name1.get(0), id_name1.get(1));
						bookmarkIdText.setText(id_name1.get(0));
						favesSelectedText.setText(id_name1.get(1));
						loadBookmarks();
						adapter.notifyDataSetChanged();
					}
				}

			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}

			});
			builder.show();

		} catch (Exception e) {
			String a_message = e.getMessage().toString();
			AlertDialog.Builder alert = new AlertDialog.Builder(LawBookmarkActivity.this);
			alert.setTitle("錯誤...");
			alert.setMessage(a_message);
			alert.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.show();
			e.printStackTrace();
		}
	}

	// When the player has the list oldId open (prefs "ek_config"), its kept list becomes id / name.
	private void pointPlayerAt(String oldId, String id, String name) {
		// Example: lawNo L1 and chapter 3 give the keys L1_3_bookmark_id and L1_3_bookmark_name.
		String playerKey = LawDbHelper.lawNo + "_" + LawDbHelper.chapter + "_bookmark_";
		SharedPreferences settings = getSharedPreferences("ek_config", Context.MODE_PRIVATE);
		// Both keys are rewritten only when the stored id equals oldId; otherwise the player's
		// choice is left as it is.
		if (oldId.equals(settings.getString(playerKey + "id", ""))) {
			// commit writes synchronously, so the new values are stored before this method
			// returns.
			settings.edit().putString(playerKey + "id", id).putString(playerKey + "name", name).commit();
		}
	}

	/**
	 * Renames the current list in bookmark_name and law_book after rejecting an empty name or one
	 * already used by another list of this law and chapter.
	 */
	private void showEditBookmarkNameDialog() {
		// The id is captured when the dialog opens and is used for the duplicate check and the
		// prefs update. The SQL reads the label again when OK is pressed.
		final String a_bookmarkID = bookmarkIdText.getText().toString();
		String a_bookmarkName = favesSelectedText.getText().toString();
		// 處理dialog_input_view
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_input, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.message_title_info);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText input_edit = dialogView.findViewById(R.id.dialog_input_text);
				String new_bookmarkName = input_edit.getText().toString();
				if (new_bookmarkName.length() == 0) {
					AlertDialog.Builder dialog_builder = new AlertDialog.Builder(LawBookmarkActivity.this);
					dialog_builder.setTitle(R.string.MESSAGE_TITLE_INFO);
					dialog_builder.setMessage(("請輸入要修改的名稱 。。。"));
					dialog_builder.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog_builder.show();
					return;
				}

				LawDbHelper.newBookmarkName = new_bookmarkName;
				// The current id is passed along with the new name, so the lookup is told which
				// list is being renamed.
				boolean bExists = LawDbHelper.bookmarkExistsExcept(LawDbHelper.lawNo, LawDbHelper.chapter, LawDbHelper.newBookmarkName, a_bookmarkID);
				if (bExists) {
					AlertDialog.Builder dialog_builder = new AlertDialog.Builder(LawBookmarkActivity.this);
					dialog_builder.setTitle("修改-提示...");
					dialog_builder.setMessage(("相同的選單名稱已經存在。。。。。。"));
					dialog_builder.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					dialog_builder.show();
					return;
				}
				try {
					StringBuffer strSql = new StringBuffer();
					// Bound arguments carry the new name, so quotes in it need no escaping. Rows
					// do not show the list name, so only the label is updated and the list is not
					// reloaded; law_book carries the name that the pick dialogs read, and the
					// player's prefs the name of the list it has open.
					strSql.append(" update bookmark_name set bookmark_name = ? ").append(" where 1 = 1 ").append("  ").append(" AND bookmark_id = ? ").append(" AND law_no = ? ");
					LawDbHelper.bookDb.execSQL(strSql.toString(), new Object[] { new_bookmarkName, bookmarkIdText.getText().toString(), LawDbHelper.lawNo });
					LawDbHelper.bookDb.execSQL(" update law_book set bookmark_name = ? where bookmark_id = ? AND law_no = ? ", new Object[] { new_bookmarkName, bookmarkIdText.getText().toString(), LawDbHelper.lawNo });
					favesSelectedText.setText(new_bookmarkName);
					// Passing the same id as old and new keeps the player on this list and only
					// refreshes the name it stores.
					pointPlayerAt(a_bookmarkID, a_bookmarkID, new_bookmarkName);
				} catch (Exception e) {
					String a_message = e.getMessage().toString();
					AlertDialog.Builder alert = new AlertDialog.Builder(LawBookmarkActivity.this);
					alert.setTitle("錯誤...");
					alert.setMessage(a_message);
					alert.setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});
					alert.show();
				}
			}
		});
		// if not ,just to dismiss..
		builder.setNegativeButton(R.string.btn_text_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();

	}

	/**
	 * Shows the lists of the current law and chapter by name. Picking one makes it current,
	 * updates both labels and reloads the rows.
	 */
	private void bindFavesSelectedButton() {
		favesSelectedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					final String[] names = LawDbHelper.getBookmarkNames(LawDbHelper.lawNo, LawDbHelper.chapter);
					AlertDialog.Builder builder = new AlertDialog.Builder(LawBookmarkActivity.this);
					builder.setTitle("請選擇播放選單");
					// -1 preselects no item, so even picking the current list runs the handler.
					builder.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String id = "";
							final String pickedName = names[which].toString();
							// Get the bookmark id for the picked name
							id = LawDbHelper.getBookmarkId(LawDbHelper.lawNo, LawDbHelper.chapter, pickedName);
							LawDbHelper.selectBookmark(LawDbHelper.lawNo, LawDbHelper.chapter, id);

							bookmarkIdText.setText(id);
							favesSelectedText.setText(pickedName);

							loadBookmarks();
							adapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.btn_text_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
					return;
				} catch (Exception e) {
					e.getMessage().toString();
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Each text change re-runs the full query. This needs adapter to exist already, which holds
	 * because onCreate builds it before the user can type.
	 */
	private void bindSearchEdit() {
		searchEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 重整List.
				loadBookmarks();
				adapter.notifyDataSetChanged();
			}
		});

	}

	/**
	 * Finds the controls and attaches their listeners. It has to run before loadBookmarks, which
	 * reads bookmarkIdText and searchEdit.
	 */
	private void initViews() {
		// 全選
		selectAllButton = findViewById(R.id.btnLawBookmarkSelectAll);
		bindSelectAllButton();
		// 全消
		unselectAllButton = findViewById(R.id.btnLawBookmarkUnSelectAll);
		bindUnselectAllButton();
		// 播放 Bookmark 選單
		favesSelectedButton = findViewById(R.id.btnLawBookmarkFavesSelected);
		bindFavesSelectedButton();

		favesSelectedText = findViewById(R.id.txtLawBookmarkFavesSelected);
		bookmarkIdText = findViewById(R.id.txtLawBookmarkID);
		// search function
		searchEdit = findViewById(R.id.txtLawBookmarkSearch);
		bindSearchEdit();

	}

	/**
	 * Builds the screen and makes sure the current law and chapter have at least one list. It then
	 * shows the current list and loads its rows before creating the adapter, and finally starts
	 * the banner.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_law_bookmark);
		final Toolbar toolbar = findViewById(R.id.law_bookmark_toolbar);
		setSupportActionBar(toolbar);

		initViews();
		setTitle("選單編修畫面");

		// The labels first get placeholders, which the pair lookup below then replaces.
		bookmarkIdText.setText("");
		favesSelectedText.setText(getResources().getString(R.string.txt_please_select_bookmark));

		// Get the number of bookmarks
		int countBookmarks = LawDbHelper.countBookmarks(LawDbHelper.lawNo, LawDbHelper.chapter);
		// A law with no list gets a default one, which is selected at once, so the pair lookup
		// below has a list to return.
		if (countBookmarks == 0) {
			// No bookmarks found, create a default one
			String id = LawDbHelper.generateCode("bookmark_name", "BNI");
			// Example: if generateCode gave BNI12, the default list is stored under id BNI12 with
			// the name 12.
			String id2 = id.replace("BNI", "");
			LawDbHelper.copyLawToBookmark(LawDbHelper.lawNo, LawDbHelper.chapter, id, id2);

			// Select the new bookmark
			LawDbHelper.selectBookmark(LawDbHelper.lawNo, LawDbHelper.chapter, id);
		}

		// Get the current ID name pair
		ArrayList<String> id_name = LawDbHelper.getBookmarkPair(LawDbHelper.lawNo, LawDbHelper.chapter);
		// Index 0 of the pair is the list id and index 1 its name, the same order the delete
		// handler uses.
		bookmarkIdText.setText(id_name.get(0));
		favesSelectedText.setText(id_name.get(1));

		this.listView = findViewById(R.id.lvLawdetail);
		// Rows are loaded before the adapter is set, so the first layout already has them.
		loadBookmarks();
		this.adapter = new LawBookmarkActivity.BookmarkAdapter(this);
		this.listView.setAdapter(this.adapter);

		// Tapping a row does nothing; edits go through the row's checkbox and button.
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}

		});

		// UI AD
		initAds();
	}

	/**
	 * Supplies the delete, add, rename and exit items that onOptionsItemSelected handles.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.law_bookmark_menu, menu);
		return true;
	}

	/**
	 * Back starts LawDetailActivity and finishes this screen instead of popping to whatever screen
	 * was below it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(this, LawDetailActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Delete, add and rename open their dialogs, and exit behaves like Back. Any other id goes to
	 * the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.law_bookmark_action_delete_bookmark) {
			showDeleteBookmarkDialog();
			return true;
		} else if (id == R.id.law_bookmark_action_append_bookmark) {
			showAddBookmarkDialog();
			return true;
		} else if (id == R.id.law_bookmark_action_edit_bookmark_name) {
			showEditBookmarkNameDialog();
			return true;
		} else if (id == R.id.law_bookmark_action_exit) {
			Intent intent = new Intent();
			intent.setClass(this, LawDetailActivity.class);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
