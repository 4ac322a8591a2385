/*
 * Fills the shared static arrays in Constants with raw resource IDs for the demo and full deck
 * data and index files, the deck and tab icons, and the deck names, then opens SplashActivity and
 * closes itself. The full-deck, icon and name arrays are parallel, ordered financial, audit,
 * regulation, business.
 */
package com.talvanix.cpa.r2014;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talvanix.Constants;
import com.talvanix.SplashActivity;

public class MainActivity extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        
        Constants.demoDeckDataFiles = new int[] {R.raw.deckdata_demo};
        Constants.demoDeckIndexFiles = new int[] {R.raw.deckindex_demo};
        
        // Index i in every full-deck, icon and name array refers to the same deck, so adding or
        // reordering a deck means changing all of them together.
        Constants.fullDeckDataFiles = new int[] {R.raw.deckdata_financial, R.raw.deckdata_audit, R.raw.deckdata_regulation, R.raw.deckdata_business};
        Constants.fullDeckIndexFiles = new int[] {R.raw.deckindex_financial, R.raw.deckindex_audit, R.raw.deckindex_regulation,R.raw.deckindex_business};
        
        //********** DEPENDS ON HOW MANY FILES I PLAN ON HAVING **************//
        Constants.deckIcons = new int[] {R.drawable.card_financial, R.drawable.card_audit, R.drawable.card_regulation,R.drawable.card_business};
        Constants.deckTabIcons = new int[] {R.drawable.financial, R.drawable.audit, R.drawable.regulation,R.drawable.business};
        Constants.activeDeckTabIcons = new int[] {R.drawable.financial_on, R.drawable.audit_on, R.drawable.regulation_on,R.drawable.business_on};
        //********** DEPENDS ON HOW MANY FILES I PLAN ON HAVING **************//
        
        
        Constants.deckDescs = new String[] {"Financial", "Audit", "Regulation","Business"};

    	// Launch the splash screen
        Intent splash = new Intent(this, SplashActivity.class);
        // The Constants arrays are all assigned before this call, so the launched activity finds
        // them already set.
        startActivity(splash);
        
        // Finishing removes this activity from the back stack, so pressing back from the splash
        // screen does not return here.
        finish();
    }
}
