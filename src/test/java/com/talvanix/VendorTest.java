package com.talvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.talvanix.data.DataFile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.VendorServer;

/** The jobs that ask the vendor's server, here its stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class VendorTest {
  private HttpServer vendor;

  @Before
  public void startVendor() throws Exception {
    vendor = VendorServer.start(0);
    AppHost.useVendor(vendor);
  }

  @After
  public void stopVendor() {
    AppHost.useVendor(null);
    vendor.stop(0);
  }

  @Test
  public void newNewsIsSavedAndShownUntilNotAgain() throws Exception {
    String page = new String(Files.readAllBytes(Paths.get("stubs", "mobilenews.html")), "UTF-8");
    AppHost app = AppHost.ready(false);
    assertTrue(app.current() instanceof NewsActivity);
    assertTrue(app.screen().contains("[web] " + page));
    assertEquals(page, Options.getOptions().newsHtml);
    app.key(android.view.KeyEvent.KEYCODE_BACK);
    assertTrue(AppHost.relaunch().current() instanceof SessionsActivity); // the same news again

    Options.getOptions().newsHtml = "";
    Options.getOptions().saveOptions();
    app = AppHost.relaunch();
    app.tap(R.id.NotAgainButton);
    assertFalse(Options.getOptions().showNews);
    assertTrue(app.current() instanceof SessionsActivity);
  }

  @Test
  public void theSessionsScreenDoesNotWaitForSlowNews() throws Exception {
    AppHost.ready(false);
    HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    slow.createContext("/mobilenews", exchange -> {
      try {
        Thread.sleep(3000);
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
      byte[] page = "<p>include this card</p>".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, page.length);
      exchange.getResponseBody().write(page);
      exchange.close();
    });
    slow.start();
    AppHost.useVendor(slow);
    long started = System.currentTimeMillis();
    SessionsActivity sessions = Robolectric.buildActivity(SessionsActivity.class).setup().get();
    assertTrue(System.currentTimeMillis() - started < 2000);
    while (shadowOf(sessions).peekNextStartedActivity() == null && System.currentTimeMillis() - started < 10000) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertEquals(NewsActivity.class.getName(), shadowOf(sessions).getNextStartedActivity().getComponent().getClassName());
    assertEquals("<p>include this card</p>", Options.getOptions().newsHtml);
    slow.stop(0);
  }

  @Test
  public void loginIsRefusedAndTheAppStaysInDemoMode() throws Exception {
    AppHost app = AppHost.ready(false);
    app.key(android.view.KeyEvent.KEYCODE_BACK).tap("Log in");
    ((EditText) app.current().findViewById(R.id.username)).setText("student");
    ((EditText) app.current().findViewById(R.id.password)).setText("secret");
    app.tap(R.id.loginButton);
    assertTrue(app.screen(), app.screen().contains("[dialog] Error: " + app.current().getString(R.string.authenticationError)));
    assertTrue(Options.getOptions().demoMode);
    assertEquals(1, DataFile.dataFiles.length);
  }
}
