package com.talvanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talvanix.cpa.r2014.MainActivity;
import com.talvanix.data.DataFile;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Plays Android's part under Robolectric: starts the app's activities as it asks, and prints each screen. */
public class AppHost {
  public static boolean print = false;
  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  /** Intents for other apps, such as the browser. */
  public final List<Intent> sent = new ArrayList<>();

  static {
    if (System.getProperty("http.proxyHost") == null) useVendor(null);
  }

  /** Requests never reach the vendor's host: they go to its stand-in, or to a closed port, on this machine. */
  public static void useVendor(HttpServer vendor) {
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", vendor == null ? "9" : String.valueOf(vendor.getAddress().getPort()));
  }

  /** A first start that accepts the EULA, in demo mode or, behind the login, with the full decks. */
  public static AppHost ready(boolean fullDecks) throws Exception {
    AppHost app = launch();
    Options.getOptions().demoMode = !fullDecks;
    return app.tap("Accept");
  }

  /** A first start of the app, with no saved state, as the launcher does it. */
  public static AppHost launch() throws Exception {
    reset();
    return relaunch();
  }

  /** No saved state, no decks, no activity: as before the app's first start. */
  public static void reset() throws Exception {
    DataFile.fullDataFiles = DataFile.demoDataFiles = DataFile.dataFiles = null;
    DataFile.setActive(0);
    ApplicationInfo.activity = null;
    ApplicationInfo.currentSession = null;
    ApplicationInfo.cardsSelected = null;
    ApplicationInfo.eulaChoiceMade = false;
    forgetOptions();
    RuntimeEnvironment.getApplication().deleteFile(RuntimeEnvironment.getApplication().getString(R.string.optionsFile));
  }

  /** Drops the options in memory, as a new process would; the file stays. */
  public static void forgetOptions() throws Exception {
    Field options = Options.class.getDeclaredField("options");
    options.setAccessible(true);
    options.set(null, null);
  }

  /** A later start, as after the process was killed: the decks are loaded again, the options file stays. */
  public static AppHost relaunch() throws Exception {
    DataFile.fullDataFiles = DataFile.demoDataFiles = DataFile.dataFiles = null;
    AppHost host = new AppHost();
    host.stack.add(Robolectric.buildActivity(MainActivity.class).setup());
    return host.follow();
  }

  public Activity current() {
    return stack.get(stack.size() - 1).get();
  }

  /** Runs the app until it waits for the user: starts what it starts, closes what it finishes. */
  public AppHost follow() throws Exception {
    long deadline = System.currentTimeMillis() + 15000;
    boolean settled = false;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
      if (next != null && next.getComponent() != null) {
        settled = false;
        top.pause();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(type, next).setup());
        top.stop();
        if (top.get().isFinishing()) {
          top.destroy();
          stack.remove(top);
        }
      } else if (next != null) {
        if (print) System.out.println("INTENT: " + next);
        sent.add(next);
      } else if (top.get().isFinishing()) {
        settled = false;
        top.pause().stop().destroy();
        if (stack.size() == 1) {
          if (print) System.out.println("APP CLOSED");
          return this;
        }
        stack.remove(top);
        stack.get(stack.size() - 1).restart().resume();
      } else if (top.get() instanceof SplashActivity || busy()) {
        settled = false;
        if (System.currentTimeMillis() > deadline) throw new AssertionError("app did not leave " + top.get());
        Thread.sleep(50);
      } else if (!settled) {
        settled = true; // one more pass for what other threads posted meanwhile
      } else {
        if (print) System.out.println(screen());
        return this;
      }
    }
  }

  /** The login's progress dialog stands, or a thread of the app's own (the news check, the login) is at work. */
  private static boolean busy() {
    android.app.Dialog d = ShadowDialog.getLatestDialog();
    return d instanceof ProgressDialog && d.isShowing()
        || Thread.getAllStackTraces().values().stream().anyMatch(t -> t.length > 1 && t[t.length - 2].getClassName().startsWith("com.talvanix."));
  }

  /** The hint pop-up that is showing, if any. */
  private static PopupWindow popup() {
    PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    return p != null && p.isShowing() ? p : null;
  }

  /** The device turned: Android makes the screen anew, handing it what the old one retained. */
  public AppHost rotate() throws Exception {
    stack.get(stack.size() - 1).recreate();
    return follow();
  }

  public AppHost tap(int id) throws Exception {
    current().findViewById(id).performClick();
    return follow();
  }

  public AppHost tap(View v) throws Exception {
    v.performClick();
    return follow();
  }

  /** A key press; a focusable pop-up that shows takes it, and Back dismisses it, as on Android. */
  public AppHost key(int keyCode) throws Exception {
    if (popup() != null && popup().isFocusable()) {
      if (keyCode == KeyEvent.KEYCODE_BACK) popup().dismiss();
      return follow();
    }
    current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    return follow();
  }

  /** Taps the row, button or session that shows this text, on the pop-up or dialog that shows if any, else the view with this id name. */
  public AppHost tap(String text) throws Exception {
    android.app.Dialog d = ShadowDialog.getLatestDialog();
    View v = find(popup() != null ? popup().getContentView() : d != null && d.isShowing() ? d.getWindow().getDecorView() : current().getWindow().getDecorView(), text);
    if (v == null) v = view(text);
    if (v == null) throw new AssertionError("nothing shows " + text);
    while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
    if (v.getParent() instanceof AdapterView) {
      AdapterView<?> list = (AdapterView<?>) v.getParent();
      list.performItemClick(v, list.getPositionForView(v), 0);
      return follow();
    }
    return tap(v);
  }

  /** The current screen's view with this id name. */
  public View view(String idName) {
    return current().findViewById(current().getResources().getIdentifier(idName, "id", "com.talvanix.cpa.r2014"));
  }

  private static View find(View v, String text) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
    if (v instanceof SessionView && ((SessionView) v).session.name.equals(text)) return ((SessionView) v).getChildAt(1);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      View found = find(((ViewGroup) v).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  /** A finger on the card: a double tap, or a swipe to the left (next) or right (previous). */
  public AppHost doubleTap() throws Exception {
    long t = SystemClock.uptimeMillis();
    touch(t, MotionEvent.ACTION_DOWN, 100, t);
    touch(t, MotionEvent.ACTION_UP, 100, t + 50);
    touch(t + 150, MotionEvent.ACTION_DOWN, 100, t + 150);
    touch(t + 150, MotionEvent.ACTION_UP, 100, t + 200);
    return follow();
  }

  public AppHost singleTap() throws Exception {
    long t = SystemClock.uptimeMillis();
    touch(t, MotionEvent.ACTION_DOWN, 100, t);
    touch(t, MotionEvent.ACTION_UP, 100, t + 50);
    return follow();
  }

  public AppHost swipe(boolean next) throws Exception {
    long t = SystemClock.uptimeMillis();
    int from = next ? 300 : 20, to = next ? 20 : 300;
    touch(t, MotionEvent.ACTION_DOWN, from, t);
    touch(t, MotionEvent.ACTION_MOVE, (from + to) / 2, t + 10);
    touch(t, MotionEvent.ACTION_UP, to, t + 20);
    return follow();
  }

  private void touch(long down, int action, int x, long time) {
    MotionEvent e = MotionEvent.obtain(down, time, action, x, 200, 0);
    current().onTouchEvent(e);
    e.recycle();
  }

  /** The screen as a person sees it: activity, title, the texts of visible views, and any dialog. */
  public String screen() {
    Activity a = current();
    StringBuilder sb = new StringBuilder("== " + a.getClass().getSimpleName() + ": " + a.getTitle() + "\n");
    texts(a.getWindow().getDecorView(), sb);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    if (d != null && d.isShowing()) sb.append("  [dialog] ").append(shadowOf(d).getTitle()).append(": ").append(shadowOf(d).getMessage()).append('\n');
    if (popup() != null) texts(popup().getContentView(), sb.append("  [pop-up]\n"));
    return sb.toString();
  }

  private static void texts(View v, StringBuilder sb) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      sb.append("  ").append(((TextView) v).getText());
      if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
      sb.append('\n');
    } else if (v instanceof SessionView) {
      SessionView s = (SessionView) v;
      sb.append("  [session] ").append(s.session.name).append(' ').append(s.session.getMasteredCount()).append('/').append(s.session.numberOfCards).append('\n');
    } else if (v instanceof WebView) {
      sb.append("  [web] ").append(shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null
          ? shadowOf((WebView) v).getLastLoadDataWithBaseURL().data : shadowOf((WebView) v).getLastLoadData().data).append('\n');
    }
    if (v instanceof ViewGroup && !(v instanceof SessionView)) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
  }
}
