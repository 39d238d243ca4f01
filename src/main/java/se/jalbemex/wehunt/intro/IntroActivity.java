/*
 * Runs the intro and sign-in screen, then hands off to the main activity once a user is signed in.
 * onCreate builds the image pager and the buttons, registers notification observers, sets the
 * first view state and asks Firebase for any dynamic link in the launch intent. updateViewState
 * reads the initialization flags and the sign-in state, picks a ViewMode, and setViewMode shows or
 * hides the logo, button, form and loading panels. The notification handlers call updateViewState
 * again each time initialization finishes or the sign-in state changes. Once a user is signed in,
 * the observers are removed and WeHuntActivity starts after a 1.5 second delay.
 */
package se.jalbemex.wehunt.intro;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.ui.RegisterUserActivity;
import com.briririx.connect.ui.ResetPasswordActivity;
import com.briririx.lmmap.CurrentUserIds;
import com.briririx.lmmap.purchase.MapTilePurchaseManager;
import com.briririx.utils.UIUtils;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.billing.BillingManager;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.links.DynamicLinkManager;
import se.jalbemex.wehunt.logging.EventLogManager;
import se.jalbemex.wehunt.remoteLog.DeviceDetails;
import se.jalbemex.wehunt.remoteLog.TimberRemoteTree;
import se.jalbemex.wehunt.subscription.NewSubscriptionManager;

import timber.log.Timber;

public class IntroActivity extends AbstractWeHuntActivity
{
	/**
	 * Request code that onActivityResult uses to recognise the result of the registration screen.
	 */
	public static final int REQUEST_CODE_NEW_USER = 10;

	/**
	 * The pager widget, which handles animation and allows swiping horizontally to access previous
	 * and next wizard steps.
	 */
	public ViewPager viewPager;

	public View mPlacerView;
	public View signInButtonsView;
	public View loginFormView;
	public View loadingView;

	// UI references.
	public EditText emailField;
	public EditText passwordField;
	public ImageView logoImage;

	/**
	 * Visible states of the screen; setViewMode maps each one to a set of visible panels.
	 */
	public enum ViewMode
	{
		INITIALIZING,
		SIGNING_IN,
		ABOUT_TO_SIGN_IN,
		SIGNED_IN,
		NOT_SIGNED_IN
    }

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_main);
		this.getSupportActionBar().hide();

		// Init billing client
		MapTilePurchaseManager.instance();
		// These singletons are created before any view work, so the billing clients start
		// connecting as the screen opens.
		SubscriptionManager.instance();
		BillingManager.instance();

		logoImage = (ImageView)this.findViewById(R.id.layout_log_image);

		// Make sure WeHunt is initialized
		WeHuntApplication.getContext().initializeWeHuntIfNeeded();

		logoImage.setImageBitmap(BitmapFactory.decodeResource(WeHuntApplication.getContext().getResources(), R.drawable.agricola_log));

		// Instantiate a ViewPager and a PagerAdapter.
		RelativeLayout rellayout = (RelativeLayout) findViewById(R.id.activity_main);
		LayoutTransition transition = rellayout.getLayoutTransition();
		// CHANGING animates the size changes of the root layout when setViewMode toggles the
		// visibility of its panels.
		transition.enableTransitionType(LayoutTransition.CHANGING);
		rellayout.setLayoutTransition(transition);

		viewPager = (ViewPager) this.findViewById(R.id.pagerView);
		// Keeps up to four pages on each side of the current page alive; the adapter currently
		// supplies a single page.
		viewPager.setOffscreenPageLimit(4);
		ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), this);
		viewPager.setAdapter(pagerAdapter);

		mPlacerView = findViewById(R.id.text_placer_view);

		signInButtonsView = findViewById(R.id.signin_buttons_view);
		loadingView = findViewById(R.id.loading_view);
		loginFormView = findViewById(R.id.login_form);
		emailField = (EditText)findViewById(R.id.email_field);
		passwordField = (EditText)findViewById(R.id.password_field);

		Button registerButton = (Button)findViewById(R.id.register_button);
		registerButton.setOnClickListener(v -> onRegisterClicked(v));

		Button signInButton = (Button)findViewById(R.id.sign_in_button);
		signInButton.setOnClickListener(v -> onSignInClicked(v));

		Button resetPasswordButton = (Button)findViewById(R.id.reset_password_button);
		resetPasswordButton.setOnClickListener(v -> onResetPasswordClicked(v));

		Button cancelSignInButton = (Button)findViewById(R.id.cancel_sign_in_button);
		cancelSignInButton.setOnClickListener(v -> onCancelSignInClicked(v));

		Button doLoginButton = (Button)findViewById(R.id.do_sign_in_button);
		doLoginButton.setOnClickListener(v -> onLoginClicked(v));

		// Set the latest entered email as default in the view
		String latestEmail = SecurityManager.defaultSecurityManager().getLatestSignInEmail();

		// The email field stays empty when no earlier sign-in email is stored; setViewMode then
		// moves focus to it.
		if (latestEmail != null)
		{
			emailField.setText(latestEmail);
		}

		passwordField.setOnEditorActionListener((v, id, ev) -> onEditorAction(v, id, ev));

        // Observers must be registered before updateViewState so that an initialization
        // notification posted afterwards still refreshes the screen.
        this.registerNotifications();
		this.updateViewState();

		// Handle link that launches the app
		FirebaseDynamicLinks.getInstance()
			.getDynamicLink(getIntent())
			.addOnSuccessListener(this, new DynamicLinkSuccessListener())
			.addOnFailureListener(this, new DynamicLinkFailureListener());
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Call image change on current pager fragment
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pagerView + ":" + viewPager.getCurrentItem());

		if(fragment != null)
		{
			((PlaceSlideFragment)fragment).changeImage();
		}
	}

	private void onRegisterClicked(View view)
	{
		Intent intent = new Intent(this, RegisterUserActivity.class);
		// The result comes back through onActivityResult with REQUEST_CODE_NEW_USER, where the new
		// user is signed in.
		this.startActivityForResult(intent, IntroActivity.REQUEST_CODE_NEW_USER);
	}

	private void onSignInClicked(View view)
	{
		this.setViewMode(ViewMode.ABOUT_TO_SIGN_IN);
	}

	private void onResetPasswordClicked(View view)
	{
		Intent intent = new Intent(this, ResetPasswordActivity.class);
		this.startActivity(intent);
	}

	private void onCancelSignInClicked(View view)
	{
		this.setViewMode(ViewMode.NOT_SIGNED_IN);
	}

	private void onLoginClicked(View view)
	{
		this.doLogin();
	}

	public static void ignoreException(Exception exception)
	{
	}

	private void registerNotifications()
	{
		// Removing this activity first means a repeat call cannot register the same handler twice.
		NSNotificationCenter.defaultCenter().removeObserver(this);
		// NSSelector binds to the handler by its method name and parameter type, so renaming
		// handleInitialized or handleSignedInChanged, or changing their signatures, silently
		// breaks these bindings.
		NSNotificationCenter.defaultCenter().addObserver(
        this,
        new NSSelector("handleInitialized", new Class[]{NSNotification.class}),
          "KompazzConnectInitializationFinished",
        null);
		// Both initialization notifications share one handler, because updateViewState only leaves
		// INITIALIZING once both parts report that they are initialized.
		NSNotificationCenter.defaultCenter().addObserver(
			this,
			new NSSelector("handleInitialized", new Class[]{NSNotification.class}),
			"WeHuntApplicationInitialized",
			null);
		NSNotificationCenter.defaultCenter().addObserver(
			this,
			new NSSelector("handleSignedInChanged", new Class[]{NSNotification.class}),
			"SecurityManagerSignedInStatusChanged",
			null);
	}

	public static void handleLinkFailure(Exception exception)
	{
	}

	/**
	 * A null data object and data without a link are both ignored; only a real URI reaches
	 * DynamicLinkManager.
	 */
	public static void handleDynamicLink(PendingDynamicLinkData data)
	{
		Uri link;
		if (data != null)
		{
			link = data.getLink();
		}
		else
		{
			link = null;
		}
		if (link != null)
		{
			DynamicLinkManager.sharedInstance().registerLink(link);
		}
	}
	
	public final void setupLogging(boolean fabric)
	{
		// true plants a remote tree tagged with the current user's entity id; false plants a plain
		// debug tree. Each call adds another tree to Timber's forest.
		if(fabric)
		{
			DeviceDetails deviceDetails = new DeviceDetails(CurrentUserIds.currentUserEntityId());
			Timber.plant(new TimberRemoteTree(deviceDetails));
		}
		else
		{
			// Plant tree
			Timber.plant(new Timber.DebugTree());	
		}
	}

	public final boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
	{
		// Only the Done action on the keyboard submits the form, and returning true consumes it;
		// other actions return false and keep their default handling.
		if (id == EditorInfo.IME_ACTION_DONE)
		{
			this.doLogin();
			return true;
		}
		return false;
	}

	public final void focusEmailField()
	{
		emailField.requestFocus();
	}

	public final void launchWeHunt()
	{
		Intent intent = new Intent(this, WeHuntActivity.class);
		// Handle payload
		try
		{
			// The "payload" extra from the launching intent is copied to the main activity only
			// when it is present.
			String payload = this.getIntent().getStringExtra("payload");
			if(payload != null)
			{
				intent.putExtra("payload", payload);
			}
		}
		catch(Exception error)
		{
			error.printStackTrace();
		}
		// Clear the back-stack
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		// Finishing removes the intro screen, so pressing back in the main activity does not
		// return here.
		this.finish();
	}

	public final void setViewMode(ViewMode mode)
	{
		// INITIALIZING and SIGNING_IN share a layout: the logo and the loading panel are shown and
		// both input panels are hidden.
		if(mode == ViewMode.INITIALIZING || mode == ViewMode.SIGNING_IN)
		{
			if(logoImage != null)
			{
				logoImage.setVisibility(View.VISIBLE);
			}

			signInButtonsView.setVisibility(View.GONE);
			loginFormView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}
		else if(mode == ViewMode.SIGNED_IN)
		{
			signInButtonsView.setVisibility(View.GONE);
			loginFormView.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
		}
		else if(mode == ViewMode.ABOUT_TO_SIGN_IN)
		{
			if(logoImage != null)
			{
				logoImage.setVisibility(View.INVISIBLE);
			}

			signInButtonsView.setVisibility(View.GONE);
			loginFormView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);

			// Focus password field
			passwordField.requestFocus();
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);

			// Focus on email field
			if(emailField.getText() == null || emailField.getText().toString().isEmpty())
			{
				new Handler(Looper.getMainLooper()).postDelayed(() -> focusEmailField(), 200);
			}
		}
		else
		{
			// Reached for NOT_SIGNED_IN, which shows the register and sign-in buttons.
			if(logoImage != null)
			{
				logoImage.setVisibility(View.INVISIBLE);
			}

			signInButtonsView.setVisibility(View.VISIBLE);
			loginFormView.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
		}
	}

	public final void updateViewState()
	{
		// Sign-in state is checked only after both the connect layer and the application report
		// that they are initialized; until then the loading panel stays up.
		if(BriririxConnect.instance().isInitialized() && WeHuntApplication.getContext().isInitialized())
		{
			if(SecurityManager.defaultSecurityManager().userIsSignedIn())
			{
				this.setViewMode(ViewMode.SIGNED_IN);
				// Removing the observers stops later notifications from calling updateViewState
				// again and scheduling a second launch.
				NSNotificationCenter.defaultCenter().removeObserver(this);
				// This Handler is bound to the looper of the calling thread; the 1500 ms delay
				// keeps the SIGNED_IN state on screen before the switch.
				new Handler().postDelayed(() -> launchWeHunt(), 1500);
			}
			else if(SecurityManager.defaultSecurityManager().signInInProgress())
			{
				this.setViewMode(ViewMode.SIGNING_IN);
			}
			else
			{
				this.setViewMode(ViewMode.NOT_SIGNED_IN);
			}
		}
		else
		{
			this.setViewMode(ViewMode.INITIALIZING);
		}
	}

	public void attemptLogin(EditText emailField, EditText passwordField)
	{
		// Old errors are cleared so that only the problems found in this attempt are shown.
		emailField.setError(null);
		passwordField.setError(null);
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();
		View focusView = null;
		boolean cancel = false;

		// Check for a valid password, if the user entered one.
		if (TextUtils.isEmpty(password))
		{
			passwordField.setError(getString(R.string.register_error_password_missing));
			focusView = passwordField;
			cancel = true;
		}
		else if (password.length() < 6)
		{
			passwordField.setError(getString(R.string.error_invalid_password));
			focusView = passwordField;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email))
		{
			emailField.setError(getString(R.string.register_error_email_missing));
			focusView = emailField;
			cancel = true;
		}
		else if (!email.contains("@"))
		{
			emailField.setError(getString(R.string.error_invalid_email));
			focusView = emailField;
			cancel = true;
		}

		if (cancel)
		{
			// There was an error; don't attempt login and focus the first form field with an error.
			focusView.requestFocus();
		}
		else
		{
			// Hide keyboard
			InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

			SecurityManager.defaultSecurityManager().signIn(email, password);
			// The password is cleared only after it has been passed to signIn, and only when the
			// form was valid.
			passwordField.setText("");
		}
	}

	public void doLogin()
	{
		attemptLogin(emailField, passwordField);

		// Checked after attemptLogin: when validation failed, no sign-in started and the current
		// mode is kept.
		if(SecurityManager.defaultSecurityManager().signInInProgress())
		{
			this.setViewMode(ViewMode.SIGNING_IN);
		}
	}

	public void handleInitialized(NSNotification n)
    {
		this.updateViewState();
    }

	public void handleSignedInChanged(NSNotification n)
	{
		// An authorized user starts Firebase with the user's entity id, logs a successful login
		// and plants the debug logger. Otherwise a notification whose user info holds the key
		// "Error" is treated as a failed login.
		if(SecurityManager.defaultSecurityManager().getUser() != null && SecurityManager.defaultSecurityManager().getUser().isAuthorized())
		{
			// Init Firebase
			FirebaseConnection.sharedInstance().init(SecurityManager.defaultSecurityManager().getUser().getEntityId());

			EventLogManager.instance().logLogin(this, true);
			setupLogging(false);
		}
		else if((n.userInfoMap() != null) && n.userInfoMap().containsKey("Error"))
		{
			UIUtils.showMessage(R.string.login_failed, this);
			EventLogManager.instance().logLogin(this, false);
		}

		// Load subscriptions
		NewSubscriptionManager.getInstance().loadSubscriptions(null);

		this.updateViewState();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_NEW_USER)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// A new user has been registered, sign in now
				User currentUser = SecurityManager.defaultSecurityManager().getUser();
				if (currentUser != null)
				{
					// Hide keyboard
					InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

					SecurityManager.defaultSecurityManager().signIn(currentUser.getEmail(), currentUser.getPassword());
					this.updateViewState();
				}
				else
				{
					UIUtils.showMessage(R.string.error_created_user_login, this);
				}
				// The registration is logged as complete on RESULT_OK even when no user could be
				// found for the automatic sign-in.
				EventLogManager.instance().logCompleteRegistration(this, true);
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				EventLogManager.instance().logCompleteRegistration(this, false);
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
