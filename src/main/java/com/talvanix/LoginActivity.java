package com.talvanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Login activity: the vendor's server checks the user's credentials, and a
 * success leaves demo mode.
 */
public class LoginActivity extends Activity {
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login);
    findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        LoginActivity.this.loginClick(v);
      }
    });
    findViewById(R.id.loginInfoLink).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website))));
      }
    });
  }

  public void loginClick(View v) {
    final String user = ((EditText) findViewById(R.id.username)).getText().toString();
    final String password = ((EditText) findViewById(R.id.password)).getText().toString();
    final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.authenticating), true);

    new Thread(new Runnable() {
      public void run() {
        try {
          Utilities.checkBeckerCredentials(LoginActivity.this, user, password);
          Options.getOptions().demoMode = false;
          Options.getOptions().saveOptions();
          runOnUiThread(new Runnable() {
            public void run() {
              progress.dismiss();
              finish();
            }
          });
        } catch (final AuthenticationException e) {
          runOnUiThread(new Runnable() {
            public void run() {
              progress.dismiss();
              new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.errorTitle)
                  .setMessage(e.getMessage()).setPositiveButton(android.R.string.ok, null).show();
            }
          });
        }
      }
    }).start();
  }
}
