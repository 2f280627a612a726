/*
 * Keeps the app's two open SQLite handles and its shared playback and bookmark settings in static
 * fields, and runs the queries and updates over them. A bookmark is a set of law_book rows in
 * bookDb keyed by law_no, chapter_layer_1 and bookmark_id or bookmark_name. copyLawToBookmark
 * fills one by copying law_detail rows read from learnDb, and getBookmarkName reads names from
 * learnDb instead. bookDb and learnDb must be assigned before any query method runs, since each
 * one uses them directly. Most methods catch exceptions, print them, and return a default (false,
 * "", null, 0 or an empty list) instead of throwing.
 */
package com.ek.lawc01;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class LawDbHelper {
	/**
	 * Handle for law_book and CodeRule; every bookmark query and update except getBookmarkName
	 * goes through it.
	 */
	public static SQLiteDatabase bookDb;
	/**
	 * Handle for law_detail and bookmark_name, read by copyLawToBookmark and getBookmarkName.
	 */
	public static SQLiteDatabase learnDb;
	public static boolean bookmarkNameChanged;
	public static String learnDbName = "lawlrn.db";
	public static String bookDbName = "lawbok.db";
	public static int osMajorVersion = 5;
	public static String databasePath = "";
	public static String audioFolder = "";
	
//	 內部hash table暫存區
	public static Hashtable<String, LawBookItem> cache = new Hashtable<String, LawBookItem>();
	
	public static int playState = 0;

	public static String lawName = "";
	public static String lawNo = "";
	public static String chapter = "";
	public static String newBookmarkName = "";

	public static String removeAd = "N";
	public static Boolean repeat = false;
	/**
	 * Speed is kept as text, so callers parse it where a number is needed.
	 */
	public static String playSpeed = "1.0";

	public static String currentBookmarkId = "";
	public static String currentBookmarkName = "";

	/**
	 * Both streams are closed, whether or not the copy completes. An IOException is printed and
	 * not rethrown.
	 */
	public static void copyStream(InputStream input, OutputStream output) {
		// Each read moves at most 1024 bytes, so larger streams take several passes of the loop.
		byte[] buffer = new byte[1024]; // Adjust if you want
		int bytesRead;
		try {
			// read returns -1 at end of stream, which ends the loop.
			while ((bytesRead = input.read(buffer)) > 0) {
				output.write(buffer, 0, bytesRead);
			}
		} catch (IOException exc) {
			exc.printStackTrace();
		} finally {
			try {
				input.close();
				output.close();
			} catch (IOException exc) {
				exc.printStackTrace();
			}
		}
	}

	// 依CodeRule產生編號: 起始碼 + 日期碼 + 流水號
	// 並將最後使用的日期碼與流水號回寫至CodeRule
	public static String generateCode(String wsType, String wsHeadCode) {

    	Cursor codeRules = null;
		String codeNo = "";
		
		try {
			
			// Result columns are read by position below: 3 middleformat, 4 seriallength, 5
			// middlecode, 6 serialcode.
			String sqlStr = "select "
					+ "index_id  as id  "
					+ ", type   "
					+ ", headcode  "
					+ ", middleformat  "
					+ ", seriallength  "
					+ ", middlecode  "
					+ ", serialcode "
					+ ", remark  "
					+ "from CodeRule "
					+ "where Type = ? AND headCode = ? ";
			// Both arguments go through String.valueOf, so a null type or head code is bound as
			// the text "null".
			codeRules = bookDb.rawQuery(sqlStr, new String[] { String.valueOf(wsType), String.valueOf(wsHeadCode) });
			if (codeRules != null){
				
				// If no CodeRule row matches, this fails and the getString after it throws; the
				// catch below then leaves the result as "".
				codeRules.moveToFirst();
				// Query 所有必要的資料
				String middleFormat = codeRules.getString(3);
				int serialLength = codeRules.getInt(4);
				String middleCode  = codeRules.getString(5);
				int serialCode  = codeRules.getInt(6);
				
				// 解析Middle Code Format 並 取得新的值
				if (middleFormat.equals("YYYYMMDDHHMMSS")){
					String dateString = formatNow("yyyyMMddHHmmss");
					// The serial restarts at 1 whenever the timestamp differs from the stored one,
					// and goes up by one otherwise, so two calls in the same second get serials 1
					// and 2.
					if (middleCode.compareTo(dateString)!= 0){
						middleCode = dateString;
						serialCode = 1;
					}else{
						serialCode++;
					}
					
					   // Zero-pads the serial to seriallength digits, e.g. length 4 and serial 7
					   // give "%04d" and "0007"; the code is head code, then timestamp, then that
					   // padded serial.
					   codeNo = String.format("%0" + Integer.toString(serialLength) + "d",serialCode) ;
					   codeNo = wsHeadCode + middleCode + codeNo;
					   
					// 將最後使用的NO 回寫至CodeRule
						String sqlUpdate = "UPDATE CodeRule"
						 			 + " SET MiddleCode = "
						 			 + " ?"
						 			 + " , SerialCode = " + Integer.toString(serialCode) 
						 			 + " WHERE TYPE=?";
						
						// Storing the timestamp and serial is what lets the next call continue the
						// sequence instead of starting again at 1.
						bookDb.execSQL(sqlUpdate, new Object[] { middleCode, String.valueOf(wsType) });

					
				}
				
				// Same steps as above with minute precision, so the serial only restarts when the
				// minute changes.
				if (middleFormat.equals("yyyyMMdd_HHmm")){
					String dateString = formatNow("yyyyMMdd_HHmm");
					if (middleCode.compareTo(dateString)!= 0){
						middleCode = dateString;
						serialCode = 1;
					}else{
						serialCode++;
					}
					
					   codeNo = String.format("%0" + Integer.toString(serialLength) + "d",serialCode) ;
					   codeNo = wsHeadCode + middleCode + codeNo;
					   
					// 將最後使用的NO 回寫至CodeRule
						String sqlUpdate = "UPDATE CodeRule"
						 			 + " SET MiddleCode = "
						 			 + " ? "
						 			 + " , SerialCode = " + Integer.toString(serialCode) 
						 			 + " WHERE TYPE = ?  "
						 			 + " ";
						
						bookDb.execSQL(sqlUpdate, new Object[] { middleCode, String.valueOf(wsType) });

					
				}

				
			}
		} catch (Exception ex) {			
			// If the write-back fails after the code was built, the code is still returned even
			// though CodeRule was not updated.
			ex.printStackTrace();
		}finally {		
			if (codeRules != null) {			
				codeRules.close();
				codeRules = null;
			}
		}
			
		return codeNo;
	}


	/**
	 * True when at least one law_book row has this law, chapter and bookmark name; a failed query
	 * gives false.
	 */
	public static boolean bookmarkExists(String wsLawNo, String wsChapter, String wsBookmarkName) {

		boolean found = false;

		Cursor cursor = null;

		try {
			// SELECT
			String selectString  = "select * from law_book ";

			// WHERE
			String whereString = " where 1 = 1 "
					+ " and law_no = ?"
					+ " AND chapter_layer_1 = ? "
					+ " and bookmark_name = ? ";

			// ORDER BY
			String orderByString = "";

			String sqlStr = selectString + whereString + orderByString;

			cursor = bookDb.rawQuery(sqlStr, new String[] { String.valueOf(wsLawNo), String.valueOf(wsChapter),
					String.valueOf(wsBookmarkName) });

			if (cursor != null) {
				// Only the row count is needed, so the cursor is never moved.
				if (cursor.getCount() != 0){
					found = true;
				}
			}
		} catch (Exception ex) {
			found = false;
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return found;
	}

	/**
	 * Same test as bookmarkExists, but rows with the given bookmark_id are left out, so a
	 * bookmark's own rows do not count as a name clash.
	 */
	public static boolean bookmarkExistsExcept(String wsLawNo, String wsChapter, String wsBookmarkName, String wsBookmarkId) {

		boolean found = false;

		Cursor cursor = null;

		try {
			// SELECT
			String selectString  = "select law_no from law_book ";

			// WHERE
			String whereString = " where 1 = 1 "
					+ " and law_no = ?"
					+ " AND chapter_layer_1 = ? "
					+ " and bookmark_name = ? "
					+ " and bookmark_id <> ? ";

			// ORDER BY
			String orderByString = "";

			String sqlStr = selectString + whereString + orderByString;

			cursor = bookDb.rawQuery(sqlStr, new String[] { String.valueOf(wsLawNo), String.valueOf(wsChapter),
					String.valueOf(wsBookmarkName), String.valueOf(wsBookmarkId) });

			if (cursor != null) {
				if (cursor.getCount() != 0){
					found = true;
				}
			}
		} catch (Exception ex) {
			found = false;
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return found;
	}

    /**
     * Grouping by bookmark_id gives one name per bookmark. The result is an empty array when
     * nothing matches and null if the query throws before the array is made.
     */
    public static String[] getBookmarkNames(String wsLawNo, String wsChapter){
    	
    	String[] bookmarkList = null;
    	
    	Cursor cursor = null;
    	
    	try {
    		
		    	String sqlStr = "Select bookmark_name, bookmark_id from law_book"
			    	+ " Where law_no = ?"
			    	+ " AND chapter_layer_1 = ?"
					+ " group by bookmark_id";

		    	cursor = bookDb.rawQuery(sqlStr, new String[] { String.valueOf(wsLawNo), String.valueOf(wsChapter) });
		    	   
		        if (cursor != null){
		        	// On an empty cursor this just returns false; the rows check below keeps the
		        	// loop from reading.
		        	cursor.moveToFirst();
		        	int rows = cursor.getCount();
		       	
		        	bookmarkList = new String[rows];
		            int index = 0;
		            if (rows > 0) { 
	                	do { 
	                		try{
	                			// The index is taken and incremented before getString runs, so a
	                			// row that throws leaves a null slot and the next row fills the
	                			// one after it.
	                			bookmarkList[index++] = cursor.getString(0);	                			
	                		} catch (Exception exc){
	                			System.out.println(exc.getMessage().toString());
	                		}
	                	}while(cursor.moveToNext());  

	                } 
					
		        }   
    		
		} catch (Exception ex) {		
			ex.printStackTrace();
		}finally {		
			if (cursor != null) {			
				cursor.close();
				cursor = null;
			}
		}
    	
    	return bookmarkList;
    }
    
    
    /**
     * Rows are read in a loop that overwrites the result, so with several matches the last row's
     * bookmark_id wins; "" when none match.
     */
    public static String getBookmarkId(String wsLawNo, String wsChapter, String wsBookmark){
    	
    	String bookmarkId = "";
    	Cursor cursor = null;
    	
    	try {
				 
		    	String sqlStr = "select "
					+ "_id  "
				    + ", bookmark_id  "
		            + ", bookmark_name  "
				    + "from law_book  "
				    + "Where 1 = 1"
				    + " and law_no = ?"
				    + " AND chapter_layer_1 = ? "
				    + " AND bookmark_name = ?  ";
				
		    	cursor = bookDb.rawQuery(sqlStr, new String[] { String.valueOf(wsLawNo), String.valueOf(wsChapter),
		    			String.valueOf(wsBookmark) });
		    			    	
		        if (cursor != null)
		        {
		        	cursor.moveToFirst();
		        	int rows = cursor.getCount();
		       	
		            if (rows > 0) { 
		            	
	                	do { 
	                		try{
		                		// Column 1 is bookmark_id; column 0 (_id) is selected but not
		                		// used.
		                		bookmarkId = cursor.getString(1);	                			
	                		} catch (Exception exc){
	                			System.out.println(exc.getMessage().toString());
	                		}
	                	}while(cursor.moveToNext());  
	                } 
					
		        }   
    		
		} catch (Exception ex) {		
			ex.printStackTrace();
            System.out.println(ex.getMessage().toString());
		}finally {		
			if (cursor != null) {			
				cursor.close();
				cursor = null;
			}
		}
    	
    	return bookmarkId;
    }
  
    /**
     * This reads the bookmark_name table in learnDb, not law_book in bookDb. When several rows
     * match, the last one's name is returned.
     */
    public static String getBookmarkName(String wsLawNo, String wsChapter, String wsBookmarkId){
    	
    	String bookmarkName = "";
    	Cursor cursor = null;
    	
    	try {
				 
		    	String sqlStr = "select "
					+ "_id  "
				    + ", bookmark_id  "
		            + ", bookmark_name  "
				    + "from bookmark_name  "
				    + "Where 1 = 1"
				    + " and law_no = ?"
				    + " AND chapter_layer_1 = ? "
				    + " AND bookmark_id = ?  ";
		    	
		    	cursor = learnDb.rawQuery(sqlStr, new String[] { String.valueOf(wsLawNo), String.valueOf(wsChapter),
		    			String.valueOf(wsBookmarkId) });
		    	
		        if (cursor != null)
		        {
		        	cursor.moveToFirst();
		        	int rows = cursor.getCount();
		       	
		            if (rows > 0) { 
		            	
	                	do { 
	                		try{
		                		bookmarkName = cursor.getString(2);	                			
	                		} catch (Exception exc){
	                			System.out.println(exc.getMessage().toString());
	                		}
	                	}while(cursor.moveToNext());  
	                } 
					
		        }   
    		
		} catch (Exception ex) {		
			ex.printStackTrace();
		}finally {		
			if (cursor != null) {			
				cursor.close();
				cursor = null;
			}
		}
    	
    	return bookmarkName;
    }
    
    /**
     * Formats the current device time with the given SimpleDateFormat pattern, e.g.
     * "yyyyMMddHHmmss" yields 14 digits.
     */
    public static String formatNow(String wsFormat){

	
		// A new formatter is made on each call, so no formatter state is shared between callers.
		SimpleDateFormat sdf = new SimpleDateFormat(wsFormat);
		Calendar cal = Calendar.getInstance();
		String dateString = sdf.format(cal.getTime());
		
		return dateString;
		
	}
	
	/**
	 * Counts the distinct bookmark names for a law and chapter; 0 when none match or the query
	 * fails.
	 */
	public static int countBookmarks(String wsLawNo, String wsChapterNo){
    	
    		    	
    	int countBookmarks = 0;
    	Cursor cursor = null;
    	  	
    	try {
    		
		    	// This groups by name while getBookmarkNames groups by id, so the two disagree
		    	// when two ids share a name.
		    	String sqlStr = "SELECT bookmark_name  "
		            + "from law_book  "
		    		+ "where law_no = ?"
		    		+ " AND chapter_layer_1 = ?"
		            + " group by bookmark_name  "; 
		    	
		        cursor = bookDb.rawQuery(sqlStr, new String[] { String.valueOf(wsLawNo), String.valueOf(wsChapterNo) });
		    	if (cursor != null) { 
		    		
		    		 cursor.moveToFirst();
		    		 if (cursor.getCount() > 0){
		                 countBookmarks = cursor.getCount();
		    		 }
		    	}	          	        
		        
	    }  catch (Exception exc) {
			 exc.getMessage().toString();
			 exc.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		return countBookmarks;
    	
    	
    }
	
	/**
	 * Returns a two-element list of bookmark_id then bookmark_name for the first group only, ["",
	 * ""] when nothing matches, and an empty list if the query throws.
	 */
	public static ArrayList<String> getBookmarkPair(String wsLawNo, String wsChapterNo){
    	
    		    	
    	ArrayList<String> bookmarkArray = new ArrayList<String>();
    	Cursor cursor = null;
    	  	
    	try {
    		
		    	// With grouping by name, which row's bookmark_id is paired with a name is left to
		    	// SQLite.
		    	String sqlStr = "SELECT bookmark_id, bookmark_name  "
		            + "from law_book  "
		    		+ "where law_no = ?"
		    		+ " AND chapter_layer_1 = ?"
		            + " group by bookmark_name "; 		            
		    	
		        cursor = bookDb.rawQuery(sqlStr, new String[] { String.valueOf(wsLawNo), String.valueOf(wsChapterNo) });
		    	if (cursor != null) { 
		    		
		    		 cursor.moveToFirst();
		    		 if (cursor.getCount() > 0){
		    			 String bookmarkNamex = cursor.getString(1);
		    			 bookmarkArray.add(cursor.getString(0));
		    			 bookmarkArray.add(bookmarkNamex);
		    		 } else {
		    			 bookmarkArray.add("");
		    			 bookmarkArray.add("");
		    		 }
		    		 
		    		 
		    	}	          	        
		        
	    }  catch (Exception exc) {
			 exc.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		return bookmarkArray;
    	
    	
    }


	
	
	  /**
	   * Accepts anything Double.parseDouble accepts, such as " 12 ", "1e3" or "NaN"; a null
	   * argument throws NullPointerException, which is not caught here.
	   */
	  public static boolean isNumeric(String str)  
	  {  
	    try  
	    {  
	    	Double.parseDouble(str);  
	    	} catch(NumberFormatException nfe){  
	    		return false;  
	    	}  
	    	
	    	return true;  
	  }
	  

		/**
		 * Sets current_select to 1 on every row of one bookmark, leaving other bookmarks' rows
		 * unchanged. It returns true unless execSQL throws.
		 */
		public static boolean selectBookmark(String wsLawNo, String wsChapterNo, String wsBookmarkId){
	    	
	    	boolean result = false;
	    	
	    	try {
	    		
			    	String sqlUpdate = " update law_book set current_select = 1 "
					 			 + " where 1 = 1 "
					 			 + " AND law_no = ?"
					 			 + " AND chapter_layer_1 = ? "
					 			 + " AND bookmark_id = ? ";
					
					bookDb.execSQL(sqlUpdate, new Object[] { String.valueOf(wsLawNo), String.valueOf(wsChapterNo),
							String.valueOf(wsBookmarkId) });
	    		
	    		result = true;
			        
		    }  catch (Exception ex) {
		    	result = false;
				 ex.printStackTrace();
			}
			
			return result;
	    	
	    	
	    }

		// 將law_detail中該法規章節的所有條文以指定書籤寫入law_book
		public static boolean copyLawToBookmark(String wsLawNo, String wsChapterNo, 
				String wsBookmarkId, String bookmarkName){
	    	
	    	boolean result = true;
	    	Cursor detailCursor = null;
	    	
	    	try {
	    		
		    	// One buffer builds the select first and is then cleared and reused for each
		    	// insert.
		    	StringBuffer sb = new StringBuffer();
				sb.append(" SELECT   ");
				sb.append("law_detail._id  ");						    // 0			 
				sb.append(",law_detail.law_no  ");								// 1
				sb.append(",law_detail.law_name  ");						// 2
				sb.append(",law_detail.chapter_layer_1  ");				// 3
				sb.append(",law_detail.chapter_layer_2  ");						// 4
				sb.append(",law_detail.chapter_layer_3  ");					// 5
				sb.append(",law_detail.law_number  ");				// 6
				sb.append(",law_detail.law_number_sub  ");															// 7
				sb.append(",law_detail.law_number_text  ");															// 8
				sb.append(",law_detail.law_content  ");						// 9
				sb.append(", 1 AS bookmark  ");															// 10
				sb.append(", 1 AS play_now  ");															// 11

				sb.append("FROM law_detail  ");
				sb.append("WHERE 1 = 1" );
				sb.append(" AND (law_detail.law_no = ?");
				sb.append(" AND chapter_layer_1 = ? )");
				// Ordering by article number and sub-number makes the rows go into law_book in
				// article order.
				sb.append("  order by law_detail.law_number, law_detail.law_number_sub ");

				// Law text is read from learnDb but the rows are written into bookDb, so both
				// handles must be open and must hold these tables.
				detailCursor = learnDb.rawQuery(sb.toString(),
						new String[] { wsLawNo, String.valueOf(wsChapterNo) });
				// When the law and chapter have no rows, this fails and the first getString
				// throws, so the method returns false without inserting anything.
				detailCursor.moveToFirst();
				    	 				    	
				do {

					// The buffer still holds the previous statement, so it is emptied before the
					// insert text is built again.
					sb.delete(0, sb.length());
					sb.append("INSERT INTO law_book ( ");
					sb.append("   law_no  ");
					sb.append(", law_name  ");
					sb.append(", chapter_layer_1  ");
					sb.append(", law_number  ");
					sb.append(", law_number_sub  ");
					sb.append(", bookmark_id  ");
					sb.append(", bookmark_name  ");
					sb.append(", bookmark  ");
					sb.append(", play_now  ");
					sb.append(", play_count  ");
					sb.append(") values ( ");
		            sb.append("   ?  " );
		            sb.append(", ?  " );
		            sb.append(", ?  " );
		            sb.append(", ?  " );
		            sb.append(", ?  " );
		            sb.append(", ?  " );
		            sb.append(", ?  " );
		            // bookmark, play_now and play_count are each set to 1 on every copied row.
		            sb.append(", " + "1 " + " " );
		            sb.append(", " + "1 " + " " );
		            sb.append(", " + "1 " + " ) " );
		            
					// Source columns 1, 2, 3, 6 and 7 are law_no, law_name, chapter_layer_1,
					// law_number and law_number_sub; a null value is stored as the text "null"
					// because String.valueOf turns null into that string.
					bookDb.execSQL(sb.toString(), new Object[] {
							String.valueOf(detailCursor.getString(1)),
							String.valueOf(detailCursor.getString(2)),
							String.valueOf(detailCursor.getString(3)),
							String.valueOf(detailCursor.getString(6)),
							String.valueOf(detailCursor.getString(7)),
							String.valueOf(wsBookmarkId),
							String.valueOf(bookmarkName) });

				} while (detailCursor.moveToNext());
			        
		    }  catch (Exception exc) {
		    	// No transaction wraps the loop, so rows inserted before a failure stay in
		    	// law_book.
		    	result = false;
				 exc.printStackTrace();
			} finally {
				if (detailCursor != null) {
					detailCursor.close();
				}
			}
			
			return result;
	    	
	    	
	    }



	
}
