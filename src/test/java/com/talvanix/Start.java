package com.talvanix;

import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (no test): launches MainActivity as Android does and prints
 * each screen it reaches. -Dsteps="tap:TEXT;tap:ID;type:ID=TEXT;back;key:NAME;rotate;flip;next;prev" plays a user's taps and keys.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    AppHost.print = true;
    AppHost app = AppHost.launch();
    for (String step : System.getProperty("steps", "").split(";")) {
      if (step.isEmpty()) continue;
      System.out.println("-- " + step);
      String[] s = step.split(":", 2);
      if (s[0].equals("back")) {
        app.key(KeyEvent.KEYCODE_BACK);
      } else if (s[0].equals("key")) {
        app.key(KeyEvent.class.getField("KEYCODE_" + s[1]).getInt(null));
      } else if (s[0].equals("type")) {
        String[] field = s[1].split("=", 2);
        ((EditText) app.view(field[0])).setText(field[1]);
        app.follow();
      } else if (s[0].equals("rotate")) {
        app.rotate();
      } else if (s[0].equals("flip")) {
        app.doubleTap();
      } else if (s[0].equals("next") || s[0].equals("prev")) {
        app.swipe(s[0].equals("next"));
      } else {
        app.tap(s[1]);
      }
    }
  }
}
