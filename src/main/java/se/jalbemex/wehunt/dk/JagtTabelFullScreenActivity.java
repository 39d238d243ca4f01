/*
 * Full-screen portrait screen that shows a fixed web page in a WebView, opened only for a
 * signed-in user once form descriptors are loaded. onCreate builds the WebView, enables JavaScript
 * and DOM storage, and routes link taps: pages on the same host stay in the view, while others go
 * to an external app. The lifecycle callbacks pause and resume the WebView along with the
 * activity, report visibility to the application, and report start and stop to
 * AppLifeCycleManager.
 */
package se.jalbemex.wehunt.dk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.utils.AppLifeCycleManager;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

public class JagtTabelFullScreenActivity extends AppCompatActivity {

	public WebView webView;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returns right after finish, so none of the view setup runs for a signed-out user or
		// before descriptors exist.
		if (!com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn() || BriririxConnect.instance().getAllFormDescriptors() == null) {
			finish();
			return;
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.activity_title_jagttabel_fullscreen));

		webView = new WebView(this);
		webView.setBackgroundColor(Color.parseColor("#000000"));
		setContentView(webView);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDomStorageEnabled(true);

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// The host comparison is exact, so a link to the same domain without the www
				// prefix counts as external and is handed to another app.
				if ("www.jaegerforbundet.dk".equals(Uri.parse(url).getHost())) {
					view.loadUrl(url);
				} else {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (SecurityException ex) {
						// If launching the intent is refused, the page falls back to loading
						// inside this WebView.
						view.loadUrl(url);
					} catch (ActivityNotFoundException ex) {
						// No installed app handles this link, so it is not opened.
					}
				}

				// Returning true tells the WebView that the client handled every URL, including
				// in-view loads done through loadUrl.
				return true;
			}
		});
		// The page is loaded only when a user object is present; otherwise the view stays blank.
		if (com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser() != null) {
			try {
				webView.loadUrl("https://www.jaegerforbundet.dk/jagt/regler-og-sikkerhed/jagttider/");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		if (webView != null) {
			webView.onPause();
			// pauseTimers is process-wide and halts JavaScript timers in every WebView until
			// resumeTimers runs in onResume.
			webView.pauseTimers();
		}

		super.onPause();

		// Cleared after super.onPause, so the application no longer treats this activity as the
		// visible one.
		WeHuntApplication.getContext().clearCurrentVisibleActivity();
	}

	@Override
	public void onResume() {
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
		AppLifeCycleManager.activityStarted();
	}

	@Override
	public void onStop() {
		super.onStop();
		AppLifeCycleManager.activityStopped();
	}

	@Override
	public void onDestroy() {
		// Reference dropped on destroy, after the last onPause.
		webView = null;

		super.onDestroy();
	}

}
