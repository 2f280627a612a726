/*
 * Plain data holder for one law_book row: law and chapter names, article numbers, list id and
 * name, and play settings.
 */
package com.ek.lawc01;

/**
 * One law_book row as LawDetailActivity caches it in LawDbHelper.cache, keyed by law_number and
 * law_number_sub.
 */
public class LawBookItem {
	public int id;
	public String lawNo;
	public String lawName;
	public String chapterLayer1;
	public int lawNumber;
	public int lawNumberSub;
	public String bookmarkId;
	public String bookmarkName;
	public int bookmark;
	public int playNow;
	public int playCount;
}
