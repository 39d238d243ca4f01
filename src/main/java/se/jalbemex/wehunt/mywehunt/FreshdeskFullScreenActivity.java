/*
 * Shows the support site in a full-screen web view for signed-in users. onCreate builds the web
 * view only when a user is signed in and form descriptors are loaded; otherwise the activity
 * finishes at once. Links on the support host load inside the view and other links are handed to
 * an external viewer. Lifecycle callbacks forward pause and resume to the web view, keep the
 * application's current visible activity up to date, log the view and report start and stop to
 * AppLifeCycleManager.
 */
package se.jalbemex.wehunt.mywehunt;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.AppLifeCycleManager;
import com.viewpagerindicator.TitlePageIndicator;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.logging.EventLogManager;

public class FreshdeskFullScreenActivity extends AppCompatActivity {

	
	public WebView webView;
    public ViewPager viewPager;
    public TitlePageIndicator titleIndicator;

	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results are only passed on to the superclass.
		super.onActivityResult(requestCode, resultCode, data);


	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both conditions must hold; if either fails, the else branch finishes the activity.
		if (SecurityManager.defaultSecurityManager().userIsSignedIn() && BriririxConnect.instance().getAllFormDescriptors() != null)
		{
		
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.ABOUT_CONTACT_US);

		
	
	
			webView = new WebView(this);
	        // The web view built in code becomes the whole content view, and no layout file is
	        // inflated.
	        this.setContentView(webView);
	        webView.getSettings().setJavaScriptEnabled(true);
	        
	        

	        
	        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

	        webView.setScrollbarFadingEnabled(true); 
	        // The chrome client is the default one with no overrides.
	        webView.setWebChromeClient(new WebChromeClient()
	        {
	            
	        });

	        webView.setWebViewClient(new WebViewClient()
	        {
	           
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url)
	            {

	                try
	                {            
	                    // Support pages stay in the web view, everything else opens externally
	                    if ((url.startsWith("http:") || url.startsWith("https:")) && Uri.parse(url).getHost().equals("support.app.example") )  {                                      
	                        // A URL with no host makes getHost() return null, so equals throws,
	                        // and the catch returns false to let the web view load it itself.
	                        view.loadUrl(url);
	                    } else {
	                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                        // If no app can open the URL, startActivity throws and the catch below
	                        // returns false.
	                        startActivity(intent);
	                    }
	                    // Returning true tells the web view that this method has already dealt
	                    // with the URL.
	                    return true;
	                } catch (Exception e) {
	                    return false;
	                }

	            }
			
	        });

	        webView.loadUrl(" https://support.app.example/" );
			
		}
		else
		{
			// Without a signed-in user or form descriptors, the activity closes before showing
			// anything.
			this.finish();
		}

		
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//handle the click on the back arrow click
		if(item.getItemId() == android.R.id.home){
			this.finish(); //close this activity and return to preview activity (if there is any)
			return true;
		}

		// Items other than home go to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
    public void onPause() {
        // webView is null when onCreate did not build it, hence the checks here
        // and in onResume.
        if ( this.webView != null )
        {
            this.webView.onPause();
        }
        super.onPause();
        // The visible-activity record is cleared here and set again in onResume.
        WeHuntApplication.getContext().clearCurrentVisibleActivity();
    }

    @Override
    public void onResume() {
        if ( this.webView != null )
        {
            this.webView.onResume();
        }
        super.onResume();
        WeHuntApplication.getContext().setCurrentVisibleActivity(this);
        // Each resume logs one view event for this screen.
        EventLogManager.instance().logView(this);
    }

	@Override
	public void onStart() {

		super.onStart();
		// Start and stop are reported in pairs from onStart and onStop.
		AppLifeCycleManager.activityStarted();
	}
	
	@Override
	public void onStop() {
        super.onStop();
        AppLifeCycleManager.activityStopped();
    }

	@Override
	public void onDestroy() {
		// Cleared on destroy, once the activity will not be shown again.
		webView = null;
		super.onDestroy();
	}
}
