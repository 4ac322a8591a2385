package com.talvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvanix.cpa.r2014.MainActivity;
import com.talvanix.data.Card;
import com.talvanix.data.DataFile;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** One test a job of the app, each through the app as it starts and joins its screens. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private static String text(AppHost app, int id) {
    return ((TextView) app.current().findViewById(id)).getText().toString();
  }

  private static String web(AppHost app) {
    return app.screen().replaceAll("(?s).*\\[web\\] ", "");
  }

  @Test
  public void startLoadsEveryDeckAndOpensTheSessionsAfterTheSplash() throws Exception {
    AppHost.reset();
    Intent splashIntent = shadowOf(Robolectric.setupActivity(MainActivity.class)).getNextStartedActivity();
    long started = System.currentTimeMillis();
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
    ProgressBar bar = (ProgressBar) splash.findViewById(R.id.SplashProgress);
    splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertFalse(splash.isFinishing());
    Intent next;
    while ((next = shadowOf(splash).getNextStartedActivity()) == null) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(System.currentTimeMillis() - started >= 3000);
    assertEquals(100, bar.getProgress());
    assertEquals(SessionsActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(4, DataFile.fullDataFiles.length);
    assertEquals("Regulation: Taxation and Business Law", DataFile.fullDataFiles[2].productDesc);
    assertEquals(2, DataFile.fullDataFiles[3].sessionCount);
    assertEquals("CPA Review Demo", DataFile.demoDataFiles[0].productDesc);
    assertEquals("Business", Constants.deckDescs[3]);
    assertEquals(1, ShadowToast.shownToastCount()); // the first start's missing options, and no warning
  }

  @Test
  public void eulaWarnsOnBackSavesAcceptAndClosesTheAppWhenLeft() throws Exception {
    AppHost app = AppHost.launch();
    app.current().finish();
    app.follow();
    assertFalse(Options.getOptions().acceptEULA);
    assertTrue(app.current() instanceof SessionsActivity && app.current().isFinishing());

    app = AppHost.launch();
    assertTrue(text(app, R.id.EulaText).startsWith("END USER LICENSE AGREEMENT"));
    app.key(KeyEvent.KEYCODE_BACK);
    assertEquals(app.current().getString(R.string.eulaWarning), ShadowToast.getTextOfLatestToast());
    assertTrue(app.current() instanceof EulaActivity);
    app.tap(R.id.EulaAccept);
    assertTrue(Options.getOptions().acceptEULA);
    assertTrue(app.current() instanceof SessionsActivity);
  }

  @Test
  public void sessionsShowTheDemoDeckWithLoginOrTheFullDecksWithTabs() throws Exception {
    AppHost app = AppHost.ready(false);
    assertTrue(app.screen().contains("[session] Demo FAR 0/4\n  [session] Demo AUD 0/2\n  Log in\n"));

    app = AppHost.ready(true);
    ViewGroup tabs = (ViewGroup) app.current().findViewById(R.id.SessionSwitcher);
    assertEquals(4, tabs.getChildCount());
    assertTrue(app.screen().contains("[session] FAR 1 0/4\n  [session] FAR 2 0/3\n"));
    app.tap(tabs.getChildAt(1));
    assertEquals(1, DataFile.getActiveInt());
    assertTrue(app.screen().contains("[session] AUD 1 0/3\n  [session] AUD 2 0/2\n  Financial\n  Audit\n"));
    app.tap("Options");
    assertEquals(View.GONE, app.current().findViewById(R.id.OptionsExamProbability).getVisibility());
    Options.getOptions().showCardHint = false;
    app.key(KeyEvent.KEYCODE_BACK).tap("AUD 1").tap("Engagement Letter");
    assertEquals(com.talvanix.cpa.r2014.R.drawable.card_audit, shadowOf(((ImageView) app.current().findViewById(R.id.CardIcon)).getDrawable()).getCreatedFromResId());
  }

  @Test
  public void aSessionOpensItsTopicsOrTheCardsOrRefuses() throws Exception {
    AppHost app = AppHost.ready(false);
    app.tap("Demo AUD");
    assertTrue(app.current() instanceof TopicActivity);
    app.tap(R.id.HomeButton);

    Options.getOptions().showProbMed = false;
    Options.getOptions().showProbLow = false;
    app.tap("Demo AUD");
    assertEquals(app.current().getString(R.string.noCardsInSet), ShadowToast.getTextOfLatestToast());
    assertTrue(app.current() instanceof SessionsActivity);

    Options.getOptions().showRandom = true;
    Options.getOptions().showCardHint = false;
    app.tap("Demo FAR");
    assertTrue(app.current() instanceof CardActivity);
    String id = text(app, R.id.CardId); // turning the device keeps the shuffled order
    for (int i = 0; i < 5; i++) assertEquals(id, text(app.rotate(), R.id.CardId));
  }

  @Test
  public void topicsListTheSessionTopicsAndSubtopicsAndOpenTheirCards() throws Exception {
    AppHost app = AppHost.ready(false);
    Options.getOptions().showCardHint = false;
    DataFile.getActive().sessions[0].cards.elementAt(2).setMastered(true);
    app.tap("Demo FAR");
    assertTrue(app.screen(), app.screen().contains("  Demo FAR\n  Options\n  Search\n"
        + "  Financial Statements Sample\n  1/4\n  Financial Statements\n  1/3\n  Balance Sheet\n  0/2\n"
        + "  Income Statement\n  Mastered\n  1/1\n  Conceptual Framework\n  0/1\n"));
    app.tap("Income Statement");
    assertEquals("FAR 1.c", text(app, R.id.CardLos));
    assertEquals("3", text(app, R.id.CardNumber));
  }

  @Test
  public void cardFlipsStepsMarksMasteredAndShowsItsHints() throws Exception {
    AppHost app = AppHost.ready(false);
    app.tap("Demo FAR").tap("Financial Statements Sample");
    assertTrue(app.screen(), app.screen().contains("Double tap to flip the card."));
    assertEquals("FAR 1.a", text(app, R.id.CardLos));
    assertEquals("DEM-0101", text(app, R.id.CardId));
    assertEquals(R.drawable.card_high_background, shadowOf(((ImageView) app.current().findViewById(R.id.CardExamProbability)).getDrawable()).getCreatedFromResId());
    assertEquals("Copyright 2014 Talvanix. All rights reserved.", text(app, R.id.CardCopywrite));
    assertTrue(web(app).contains("<img src=\"file:///android_asset/balance_sheet.png\">"));
    app.tap("Don't show again");
    assertFalse(Options.getOptions().showCardHint);
    assertTrue(app.screen().contains("Tap an image to zoom it."));
    app.tap("Don't show again");
    assertFalse(Options.getOptions().showImageHint);

    app.doubleTap();
    assertTrue(web(app).startsWith("The balance sheet"));
    app.key(KeyEvent.KEYCODE_BACK);
    assertTrue(web(app).startsWith("Which financial statement"));
    app.swipe(false);
    assertEquals(app.current().getString(R.string.noPrevCard), ShadowToast.getTextOfLatestToast());
    app.swipe(true).swipe(true).swipe(true);
    assertEquals("4", text(app, R.id.CardNumber));
    app.swipe(true);
    assertEquals(app.current().getString(R.string.noNextCard), ShadowToast.getTextOfLatestToast());
    app.swipe(false);
    assertEquals("FAR 1.c", text(app, R.id.CardLos));

    app.tap(R.id.CardMastered);
    Card card = DataFile.getActive().sessions[0].cards.elementAt(2);
    AppHost.forgetOptions();
    assertTrue(Options.getOptions().isMastered(card));

    Options.getOptions().showCardHint = true; // the device turned while the card hint shows
    app.tap(R.id.HomeButton).tap("Demo FAR").tap("Financial Statements Sample").rotate().tap("OK");
    assertFalse(app.screen().contains("[pop-up]"));
  }

  @Test
  public void aSingleTapZoomsImagesAndOpensLinks() throws Exception {
    AppHost app = AppHost.ready(false);
    Options.getOptions().showCardHint = Options.getOptions().showImageHint = false;
    app.tap("Demo FAR").tap("Financial Statements Sample").singleTap();
    WebView wv = (WebView) ((ViewGroup) app.current().findViewById(R.id.WebLayout)).getChildAt(0);
    assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "file:///android_asset/balance_sheet.png"));
    assertTrue(web(app).contains("<img src=\"file:///android_asset/balance_sheet.png\" width=\"100%\">"));
    assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://www.fasb.org/"));
    app.follow();
    assertEquals("http://www.fasb.org/", app.sent.get(0).getDataString());
    app.key(KeyEvent.KEYCODE_BACK);
    assertTrue(web(app).startsWith("Which financial statement"));
  }

  @Test
  public void searchMatchesEveryWordByPrefixAndOpensTheChosenCard() throws Exception {
    AppHost app = AppHost.ready(false);
    app.tap("Search");
    EditText box = (EditText) app.current().findViewById(R.id.SearchView);
    box.setText("bal");
    assertEquals("Results: 2 cards matched", text(app, R.id.SearchResultsCount));
    box.setText("Bal Sheet");
    assertEquals("Results: 2 cards matched", text(app, R.id.SearchResultsCount));
    box.setText("bal income");
    assertEquals(View.VISIBLE, app.current().findViewById(R.id.SearchNoResults).getVisibility());
    box.setText("");
    assertEquals(View.VISIBLE, app.current().findViewById(R.id.SearchHelp).getVisibility());
    box.setText("risk");
    app.follow();
    assertTrue(app.screen().contains("Demo AUD: Audit Risk Sample\n  Audit Risk: Components\n  AUD 1.c-1\n"));
    app.tap("AUD 1.c-1");
    assertTrue(app.current() instanceof CardActivity);
    assertEquals("AUD 1.c", text(app, R.id.CardLos));
  }

  @Test
  public void optionsSaveOnBackRefuseEmptyGroupsAndClear() throws Exception {
    AppHost app = AppHost.ready(false);
    Card card = DataFile.getActive().cards.elementAt(0);
    card.setMastered(true);
    app.tap("Options").tap(R.id.optionRandom).tap(R.id.optionProbHigh).tap(R.id.optionProbMed).tap(R.id.optionProbLow);
    app.key(KeyEvent.KEYCODE_BACK);
    assertEquals(app.current().getString(R.string.noProbabilities), ShadowToast.getTextOfLatestToast());
    app.tap(R.id.optionProbHigh).tap(R.id.optionMemorized).tap(R.id.optionNotMemorized);
    app.key(KeyEvent.KEYCODE_BACK);
    assertEquals(app.current().getString(R.string.noQuestions), ShadowToast.getTextOfLatestToast());
    app.tap(R.id.optionNotMemorized);

    app.tap(R.id.optionClearMastered);
    assertEquals(app.current().getString(R.string.clearMasteredWarning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    app.follow();
    assertFalse(card.isMastered());
    app.key(KeyEvent.KEYCODE_BACK);
    assertTrue(app.current() instanceof SessionsActivity);
    assertTrue(Options.getOptions().showRandom);
    assertFalse(Options.getOptions().showProbMed);
    assertFalse(Options.getOptions().showMastered);

    Options.getOptions().demoMode = false; // the reset, from the Regulation deck, returns to the demo deck
    app.tap("Info").key(KeyEvent.KEYCODE_BACK).tap(((ViewGroup) app.current().findViewById(R.id.SessionSwitcher)).getChildAt(2));
    app.tap("Options");
    for (int i = 0; i < 10; i++) app.key(KeyEvent.KEYCODE_Q);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    app.follow();
    assertTrue(app.current() instanceof SessionsActivity);
    assertTrue(app.screen().contains(app.current().getString(R.string.loginButtonText)));
    assertTrue(Options.getOptions().showProbMed && Options.getOptions().showMastered && Options.getOptions().acceptEULA);
  }

  @Test
  public void infoShowsTheBuildAndOpensWebsiteHelpAndNews() throws Exception {
    AppHost app = AppHost.ready(false);
    app.tap("Info");
    assertEquals("Build: 2014.1", text(app, R.id.InfoBuildText));
    app.tap(R.id.InfoWebsite);
    assertEquals(Intent.ACTION_VIEW, app.sent.get(0).getAction());
    assertEquals(app.current().getString(R.string.website), app.sent.get(0).getDataString());
    assertTrue(app.tap(R.id.InfoHelp).current() instanceof HelpActivity);
    app.key(KeyEvent.KEYCODE_BACK);
    assertTrue(app.tap(R.id.InfoNews).current() instanceof NewsActivity);
  }

  @Test
  public void helpShowsTheActiveDeckHelp() throws Exception {
    AppHost app = AppHost.ready(true);
    app.tap(((ViewGroup) app.current().findViewById(R.id.SessionSwitcher)).getChildAt(3));
    app.tap("Info").tap(R.id.InfoHelp);
    assertTrue(app.screen().contains("  Business Environment and Concepts help\n\nThe Sessions screen lists"));
  }

  @Test
  public void optionsAndMasteredCardsOutliveARestartUntilTheDataVersionChanges() throws Exception {
    AppHost.ready(false);
    DataFile.getActive().cards.elementAt(1).setMastered(true);
    Options.getOptions().showProbLow = false;
    Options.getOptions().saveOptions();
    AppHost.forgetOptions();
    AppHost app = AppHost.relaunch();
    assertTrue(app.current() instanceof SessionsActivity);
    assertTrue(DataFile.getActive().cards.elementAt(1).isMastered());
    assertFalse(Options.getOptions().showProbLow);

    Field version = Options.class.getDeclaredField("dataVersion");
    version.setAccessible(true);
    version.setInt(Options.getOptions(), 2013);
    Options.getOptions().saveOptions();
    AppHost.forgetOptions();
    AppHost.relaunch();
    assertFalse(DataFile.getActive().cards.elementAt(1).isMastered());
    assertEquals(0, Options.getOptions().getMasteredCount());
    assertFalse(Options.getOptions().showProbLow);
  }

  @Test
  public void printDataDumpsALoadedDeck() throws Exception {
    AppHost.launch();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataFile.fullDataFiles[1].printData(new PrintStream(out, true));
    String dump = out.toString();
    assertTrue(dump.contains("Deck Name: Auditing and Attestation\nSession Count: 2\n"));
    assertTrue(dump.contains("   Name: AUD 2\n   Description: Evidence and Reporting\n"));
    assertTrue(dump.contains("         Los: AUD 2.b\n         Exam Probability: 1\n         Id: AUD-0202\n"));
  }
}
