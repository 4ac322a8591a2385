package com.talvanix;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Display;

import com.talvanix.data.Card;
import com.talvanix.data.Session;

import java.util.Vector;

/**
 * Holds information that does not need to be preserved across
 * screen changes.  (orientation, theme, etc.)
 * 
 */
public class ApplicationInfo
{
	/** Application activity */
	public static Activity activity = null;
	/** Information about device display */
	public final static Display getDisplay()
	{
		// Both getters dereference the static activity, so they fail until activity is set.
		// Display and resources come from whichever activity was assigned last.
		return activity.getWindowManager().getDefaultDisplay();
	}
	/** Application resources */
	public final static Resources getResources()
	{
		return activity.getResources();
	}
	
	/** Current selected session */
	public static Session currentSession = null;
	
	/** Cards selected */ 
	public static Vector<Card> cardsSelected = null;
	

	/** User chose option at last EULA view */
	public static boolean eulaChoiceMade = false;
}
