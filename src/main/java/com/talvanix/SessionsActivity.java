/*
 * Main screen that lists the sessions of the active data file as a grid of SessionView tiles.
 * onCreate registers the activity in ApplicationInfo, works out how many tiles fit across and
 * wires the header buttons. onResume does the rest each time the screen returns: it closes if the
 * EULA was declined, shows any pending card selection, starts one background news check, picks
 * demo or full data files, builds file tabs or a login button, and rebuilds the grid.
 * loadSessionsScreen posts the grid build to the UI thread. checkNews reads the news from the
 * network off that thread, then posts back to store and show it.
 */
package com.talvanix;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.talvanix.data.DataFile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;

public class SessionsActivity extends Activity {
    /**
     * Number of tile columns, read by SessionView to size each tile.
     */
    public int sessionsAcross;
    /**
     * Cleared after the first onResume, so the news check runs once per activity instance.
     */
    private boolean shouldCheckNews = true;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // statics
        ApplicationInfo.activity = this;

        final int displayWidth = ApplicationInfo.getDisplay().getWidth();

        // Columns are how many desired-width tiles fit, capped at 3; for example 800 pixels with a
        // 240 desired width gives min(3, 3) = 3.
        sessionsAcross = Math.min(3, displayWidth / (int) getResources().getDimension(R.dimen.sessionFieldDesiredWidth));

        setContentView(R.layout.sessions);

        findViewById(R.id.InfoButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                infoClick(v);
            }
        });

        findViewById(R.id.OptionsButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsClick(v);
            }
        });

        findViewById(R.id.SearchButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchClick(v);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The activity finishes only when a EULA choice has been made and the EULA was not
        // accepted.
        if (ApplicationInfo.eulaChoiceMade) {
            if (!Options.getOptions().acceptEULA) {
                finish();
            }
        }

        if (ApplicationInfo.cardsSelected != null) {
            Utilities.showCard(this);
        }

        if (shouldCheckNews) {
            // The network read blocks, so it runs on its own thread; checkNews posts its UI work
            // back itself.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkNews(false);
                }
            }).start();
            shouldCheckNews = false;
        }
        
        // Demo mode swaps in the demo files and forces the first one active; full mode keeps
        // whichever file was already active.
        if (Options.getOptions().demoMode) {
            DataFile.dataFiles = DataFile.demoDataFiles;
            DataFile.setActive(0);
        }
        else {
            DataFile.dataFiles = DataFile.fullDataFiles;
        }
        
        final LinearLayout ll = (LinearLayout)findViewById(R.id.SessionSwitcher);
        // Cleared on every resume so the tabs or the login button are not added twice.
        ll.removeAllViews();
        
        // Tabs appear only when there is more than one data file; otherwise a single full-width
        // login button takes their place.
        if (DataFile.dataFiles.length > 1) {
            for (int i = 0; i < DataFile.dataFiles.length; ++ i) {
                ll.addView(new SessionTabView(this, i));
            }
        }
        else {
            final Button loginButton = new Button(this);
            
            loginButton.setText(R.string.loginButtonText);
            loginButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            loginButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginClick(v);
                }
            });
            ll.addView(loginButton);
        }

        loadSessionsScreen();
    }

    public void loadSessionsScreen() {
        // The build is posted to the UI thread because the method is public and may be called from
        // elsewhere, not only from onResume.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TableLayout tl = new TableLayout(SessionsActivity.this);
                // The first row is added before the loop, so a data file with no sessions still
                // gives a table with one empty row.
                TableRow tr = new TableRow(SessionsActivity.this);

                tl.addView(tr);

                int j = 0;

                for (int i = 0; i < DataFile.getActive().sessionCount; ++ i) {
                    final SessionView sv = new SessionView(SessionsActivity.this, DataFile.getActive().sessions[i]);

                    tr.addView(sv);

                    ++ j;

                    // A new row starts after sessionsAcross tiles; with 3 across and 7 sessions
                    // the rows hold 3, 3 and 1.
                    if (j >= sessionsAcross) {
                        j = 0;
                        tr = new TableRow(SessionsActivity.this);
                        tl.addView(tr);
                    }
                }

                ((ViewGroup)(findViewById(R.id.SessionsMain))).removeAllViews();
                ((ViewGroup)(findViewById(R.id.SessionsMain))).addView(tl);
            }
        });
    }

    private void checkNews(final boolean mustShow) {
        // Nothing is fetched unless the call is forced or news is enabled in the options.
        if (mustShow || Options.getOptions().showNews) {
            try {
                final URL url = new URL(Constants.newsUrl);
                final StringWriter writer = new StringWriter();
                char[] buffer = new char[1024];
                // The whole response is read in 1024-character chunks into one string; the finally
                // block closes the reader even if a read throws.
                final Reader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                int n;

                try {
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                }
                finally {
                    reader.close();
                }

                final String news = writer.toString();

                // the news was read off the UI thread; keep it and show it on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unforced news is stored and shown only when it differs from the saved
                        // copy and contains the marker text; forced news is always stored and
                        // shown.
                        if (mustShow || !news.equals(Options.getOptions().newsHtml)) {
                            if (mustShow || news.contains("include this card")) {
                                Options.getOptions().newsHtml = news;
                                Options.getOptions().saveOptions();

                                // show news
                                Utilities.showNews(SessionsActivity.this);
                            }
                        }
                    }
                });
            }
            catch (final Exception e) {
                // Any failure while building the URL, connecting or reading is passed to
                // Dialog.alert with the exception's message.
                Dialog.alert(e.getMessage());
            }
        }
    }

    /**
     * Each click handler delegates to Utilities, passing this activity as the context.
     */
    public void infoClick(View v) {
        Utilities.showInfo(this);
    }
    
    public void loginClick(View v) {
        Utilities.showLogin(this);
    }

    public void optionsClick(View v) {
        Utilities.showOptions(this);
    }

    public void searchClick(View v) {
        Utilities.showSearch(this);
    }
}
