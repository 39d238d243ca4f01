/*
 * Shows a web page full screen in a WebView for a signed-in user, starting from the
 * "authenticationUrl" extra of the launching intent. onCreate closes the activity when no user is
 * signed in, form descriptors aren't loaded, or no URL was given. Otherwise it builds the WebView,
 * loads the URL, and closes as soon as navigation leaves that URL's host. The pause and resume
 * handlers pause and resume the WebView and its timers and report the visible activity to the
 * application. Start and stop notify AppLifeCycleManager.
 */
package se.jalbemex.wehunt.feedcon;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.AppLifeCycleManager;

import java.net.URL;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

public class FeedconFullScreenActivity extends AppCompatActivity {
    public WebView webView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Always call the superclass first
        super.onCreate(savedInstanceState);

        // finish() only schedules the close, so the return is what keeps the rest of setup from
        // running.
        if (!SecurityManager.defaultSecurityManager().userIsSignedIn() || BriririxConnect.instance().getAllFormDescriptors() == null) {
            finish();
            return;
        }

        this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_feedcon_full_screen));

        String authUrl = null;

        // The URL is read only when a user object exists; with no user, authUrl stays null and the
        // activity is closed.
        User user = SecurityManager.defaultSecurityManager().getUser();
        if (user != null) {
            try {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    authUrl = extras.getString("authenticationUrl");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (authUrl == null) {
            finish();
        }

        try {
            final URL authenticationUrl = new URL(authUrl);

            webView = new WebView(this);
            webView.setBackgroundColor(Color.parseColor("#000000"));
            setContentView(webView);

            // JavaScript and DOM storage are switched on for the loaded pages, and wide viewport
            // with overview mode fits the page to the screen width.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);

            webView.setWebChromeClient(new WebChromeClient() {});
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        Uri uri = Uri.parse(url);
                        if (!uri.getHost().equals(authenticationUrl.getHost())) {
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });

            webView.loadUrl(authUrl);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow enabled in onCreate just closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The null check covers an onCreate that finished early without creating the WebView;
        // pauseTimers pauses the timers of every WebView in the process, not just this one.
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }

        super.onPause();

        WeHuntApplication.getContext().clearCurrentVisibleActivity();
    }

    @Override
    public void onResume() {
        // The WebView and its timers resume before super.onResume, mirroring onPause.
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }

        super.onResume();

        WeHuntApplication.getContext().setCurrentVisibleActivity(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart and onStop come in pairs, so each activityStarted is matched by an
        // activityStopped.
        AppLifeCycleManager.activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLifeCycleManager.activityStopped();
    }

}
