/*
 * Static deck tables, all null until assigned; each data-file array pairs by position with its
 * index-file array, since the loader opens both at the same index.
 */
package com.talvanix;

/**
 * Application Constants
 * 
 * Activities reference these as static fields.
 * 
 */
public class Constants
{
	public static int[] demoDeckDataFiles = null;
	public static int[] demoDeckIndexFiles = null;
	public static int[] fullDeckDataFiles = null;
	public static int[] fullDeckIndexFiles = null;
	public static int[] deckIcons = null;
	public static int[] deckTabIcons = null;
	public static int[] activeDeckTabIcons = null;
	public static String[] deckDescs = null;
	public static String newsUrl = "http://www.vendor.example/mobilenews";

	public Constants(){}
}
