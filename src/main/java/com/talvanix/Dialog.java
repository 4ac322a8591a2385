package com.talvanix;

import android.app.Activity;
import android.widget.Toast;

/**
 * Toast alerts, shown for a short time.
 * 
 * Activities reference these by:
 * 	Dialog.alert(message)
 * 
 */
public class Dialog extends Activity{
	/**
	 * Posts to ApplicationInfo.activity's UI thread, so worker threads such as DataFileLoader can
	 * call it. The activity must be set.
	 */
	public static void alert(final String s){ApplicationInfo.activity.runOnUiThread(new Runnable(){public void run(){System.out.println("TOAST: " + s);Toast.makeText(ApplicationInfo.activity, s, Toast.LENGTH_SHORT).show();}});}
}
