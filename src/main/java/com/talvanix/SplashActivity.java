/*
 * Splash screen that stays up for at least three seconds while a DataFileLoader loads data and
 * reports through updateProgress. The timer task and every progress update both end in checkDone
 * on the UI thread. checkDone opens SessionsActivity only once progress is 100 and the timer has
 * been cleared; if the time runs out first, it shows the progress bar instead. The timer field
 * doubles as a flag, with null meaning the minimum display time has passed.
 */
package com.talvanix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
    private Timer timer = new Timer();
    private ProgressBar progress;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // statics
        ApplicationInfo.activity = this;

        // views
        setContentView(R.layout.splash);

        // get reference to progress bar
        progress = (ProgressBar)findViewById(R.id.SplashProgress);
        
        // at least display splash for three seconds!
        timer.schedule(new CountDown(), 3000);
        
        // then start loading data
        new DataFileLoader(this).start();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming every key stops Back and other keys from leaving the splash early.
        return true;
    }
    
    public void checkDone() {
        if (progress.getProgress() == 100 && timer == null) {
            Intent sessions = new Intent(this, SessionsActivity.class);
            
            this.startActivity(sessions);
            this.finish();
        } 
        else if (timer == null && progress.getVisibility() == View.INVISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.VISIBLE);
                }
            });
        }
    }
    
    private class CountDown extends TimerTask {
        public void run() {
            // Cancelling stops the Timer's thread; the field itself is cleared on the UI thread,
            // where checkDone reads it.
            timer.cancel();
            runOnUiThread(new Runnable() {
                public void run() {
                    timer = null;
                    checkDone();
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Leaving the splash without an accepted EULA brings up the EULA screen.
        if (!Options.getOptions().acceptEULA) {
            Utilities.showEula(this);
        }
        
        super.onPause();
    }

    /**
     * Called from the loader's thread; posting keeps both setProgress and checkDone on the UI
     * thread.
     */
    public void updateProgress(final int value) {
        runOnUiThread(new Runnable() {
            public void run() {
                progress.setProgress(value);
                checkDone();
            } 
        });
    }
}
