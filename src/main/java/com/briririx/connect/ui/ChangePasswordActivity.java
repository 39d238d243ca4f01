/*
 * Screen where the signed-in user changes their password. It checks three text fields, sends the
 * change through SaveNewPasswordRequestHandler and shows a progress dialog while the request runs.
 * When the delegate callback arrives, it either confirms and closes the screen or shows an error.
 * Each startProgressDialog raises pendingRequestCount and each dismissProgressDialog lowers it, so
 * the dialog closes only when the count reaches zero.
 */
package com.briririx.connect.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.users.SaveNewPasswordRequestHandler;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.utils.AppLifeCycleManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.utils.RadarProgressDialog;

public class ChangePasswordActivity extends AppCompatActivity implements NetworkRequestHandler.NetworkRequestHandlerDelegate, DialogInterface.OnCancelListener
{
	public static final int MIN_PASSWORD_LENGTH = 6;
	public MenuItem cancelMenuItem;
	public MenuItem saveMenuItem;
	public EditText currentPasswordField;
	public EditText newPasswordField;
	public EditText confirmPasswordField;
	public User user;
	public RadarProgressDialog progressDialog;
	/**
	 * Counts startProgressDialog calls not yet matched by dismissProgressDialog; both methods are
	 * synchronized on the activity, so the count and the dialog change together.
	 */
	public int pendingRequestCount;
	
	public synchronized void dismissProgressDialog()
	{
		// The count drops even when no dialog is showing, so a start whose show failed still
		// balances; with two requests outstanding, the first finish leaves 1 and keeps the dialog
		// up.
		pendingRequestCount--;
		
		if(progressDialog != null && progressDialog.isShowing() && pendingRequestCount <= 0)
		{
			try
			{
				progressDialog.dismiss();
			}
			catch(Exception e)
			{
			}
			
			progressDialog = null;
		}
	}
	
	@Override
	public void doOnExecutionFinished(NetworkRequestHandler request, com.briririx.connect.errorhandling.Error error)
	{
		dismissProgressDialog();
		
		if(error == null)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			// Not cancelable, so the user must press OK, which closes the alert and finishes the
			// activity.
			alert.setMessage(R.string.user_settings_change_password_success).setCancelable(false).setPositiveButton("OK", (dialog, whichButton) -> {
				dialog.dismiss();
				finish();
			});
			AlertDialog ad = alert.create();
			ad.show();
		}
		else
		{
			UIUtils.showMessage(R.string.user_settings_change_password_error, this);
		}
	}
	
	@Override
	public void doOnProgressUpdate(NetworkRequestHandler request, Float... progress)
	{
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.connect_view_change_password);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		currentPasswordField = (EditText)findViewById(R.id.connect_change_password_current_password);
		newPasswordField = (EditText)findViewById(R.id.connect_change_password_new_password);
		confirmPasswordField = (EditText)findViewById(R.id.connect_change_password_confirm_password);
		
		user = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
		if(user != null && BriririxConnect.instance().getAllFormDescriptors() != null)
		{
			getSupportActionBar().setTitle(R.string.user_settings_change_password_title);
		}
		else
		{
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.connect_menu_form, menu);
		
		cancelMenuItem = menu.findItem(R.id.connect_menu_form_cancel);
		saveMenuItem = menu.findItem(R.id.connect_menu_form_save);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The menu's cancel item and the action bar's up arrow both leave with RESULT_CANCELED.
		if(item == cancelMenuItem || item.getItemId() == android.R.id.home)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		else if(item == saveMenuItem)
		{
			submitPasswordChange();
		}
		
		return true;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		AppLifeCycleManager.activityStarted();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		AppLifeCycleManager.activityStopped();
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
	}
	
	public final void submitPasswordChange()
	{
		// Checks run in order and stop at the first failure: empty current password, empty new or
		// confirm, mismatch, then a trimmed length below 6, so a matching " abcde " becomes
		// "abcde" and fails only the length check.
		String currentPassword = EditTextUtils.getTrimmedText(currentPasswordField);
		String newPassword = EditTextUtils.getTrimmedText(newPasswordField);
		String confirmPassword = EditTextUtils.getTrimmedText(confirmPasswordField);
		
		if(currentPassword.length() == 0)
		{
			UIUtils.showMessage(R.string.user_settings_change_password_current_password_empty, this);
			return;
		}
		
		if(newPassword.length() == 0 || confirmPassword.length() == 0)
		{
			UIUtils.showMessage(R.string.user_settings_change_password_new_password_empty, this);
			return;
		}
		
		if(!newPassword.equals(confirmPassword))
		{
			UIUtils.showMessage(R.string.user_settings_change_password_password_missmatch, this);
			return;
		}
		
		if(newPassword.length() < MIN_PASSWORD_LENGTH)
		{
			UIUtils.showMessage(R.string.user_settings_change_password_short_password, this);
			return;
		}
		
		// The request starts before the dialog is shown; passing this as the listener adds a
		// cancel button, but onCancel here is empty.
		new SaveNewPasswordRequestHandler(user, currentPassword, newPassword, this).asyncExecute();
		startProgressDialog(null, getString(R.string.forms_activity_progress_dialog_text), this);
	}
	
	public void startProgressDialog(String title, String message)
	{
		startProgressDialog(title, message, null);
	}
	
	public synchronized void startProgressDialog(String title, String message, DialogInterface.OnCancelListener cancelListener)
	{
		// An existing dialog is reused, so a second start only updates the title and message and
		// raises the count.
		pendingRequestCount++;
		
		if(progressDialog == null)
		{
			progressDialog = new RadarProgressDialog(this);
		}
		
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		
		if(cancelListener != null)
		{
			// With a listener, both the Cancel button and a back-key cancel forward to it; without
			// one, cancelling the dialog ends the activity with RESULT_CANCELED.
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.alert_cancel), (dialog, which) -> {
				cancelListener.onCancel(progressDialog);
			});
		}
		
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener((dialog) -> {
			if(cancelListener == null)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
			else
			{
				cancelListener.onCancel(dialog);
			}
		});
		
		progressDialog.setIndeterminate(true);
		
		// show can throw BadTokenException when the activity window is no longer valid; the dialog
		// is then dropped, but the count stays raised until the matching dismiss.
		if(!progressDialog.isShowing())
		{
			try
			{
				progressDialog.show();
			}
			catch(WindowManager.BadTokenException e)
			{
				progressDialog = null;
			}
		}
	}
}
