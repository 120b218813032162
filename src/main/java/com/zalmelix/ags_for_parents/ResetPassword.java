/*
 * Walks a parent through a three-step password reset on one screen. generatePin checks the CNIC
 * and mobile number and posts them with the messaging token to get a PIN. verifyPin posts the
 * typed PIN with the stored account details, and setupPassword posts the new password. Each step
 * runs its own AsyncTask: onPreExecute disables that step's button, and onPostExecute either swaps
 * the visible panel and advances iStep or shows the server message and re-enables the button.
 * sType, sMobileNo and sCode are filled by the generate step and read by the later steps, so the
 * tasks must run in that order.
 */
package com.zalmelix.ags_for_parents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword extends Activity {
	
	/**
	 * Filled by the instance-id listener in onCreate; a PIN request made before that listener
	 * fires sends the initial empty value instead.
	 */
	public String fcmToken = "";
	
	//Layouts
	public CoordinatorLayout contentLayout;
	
	/**
	 * Tracks which panel is showing; onBackPressed only steps back from 3 to 2, and any other
	 * value closes the activity.
	 */
	public int iStep = 2; //2-Generate, 3-Verify, 4-Reset
	/**
	 * Set by PinGenerateTask from the spinner text and sent again by PinVerifyTask and
	 * PasswordResetTask, which also saves it to preferences.
	 */
	public String sType = "";
	public String sCnicNo = "";
	/**
	 * Set by PinGenerateTask; later steps send this value rather than re-reading the mobile field,
	 * so editing that field after a PIN is generated changes nothing.
	 */
	public String sMobileNo = "";
	/**
	 * Taken from the Code field of a successful generate response and sent back unchanged by
	 * PinVerifyTask alongside the typed PIN.
	 */
	public String sCode = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		
		FirebaseApp.initializeApp(this);
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		
		if(Common.isOffline(this)){
			Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();
			finish();
		}
		
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				fcmToken = instanceIdResult.getToken();
			}
		});
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//Account Type
		String[] items 	= {"Father", "Mother"};
		// The selected text is sent verbatim as the Type parameter and later stored as the account
		// type.
		ArrayAdapter<String> ad = new ArrayAdapter<String>(this, R.layout.spinner_home, items);
		ad.setDropDownViewResource(R.layout.spinner_item_home);
		((Spinner) findViewById(R.id.spnrAccountType)).setAdapter(ad);
		
		contentLayout = (CoordinatorLayout) findViewById(R.id.clContent);
	}
	
	public void generatePin(View v){
		Spinner spnrAccountType 	= (Spinner) findViewById(R.id.spnrAccountType);
		TextInputLayout tilCnic  	= (TextInputLayout) findViewById(R.id.tilCnicNo);
		EditText etCnic 		= (EditText) findViewById(R.id.etCnicNo);
		TextInputLayout tilMobile  	= (TextInputLayout) findViewById(R.id.tilMobileNo);
		EditText etMobile 		= (EditText) findViewById(R.id.etMobileNo);
		String sAccountType 	= spnrAccountType.getSelectedItem().toString();
		String sCnic 			= etCnic.getText().toString().trim();
		String sMobile 			= etMobile.getText().toString().trim();
		
		// Only a minimum length is checked: a 13-character entry passes and a 12-character one is
		// rejected, whatever the characters are.
		if(sCnic.length() < 13){
			tilCnic.setErrorEnabled(true);
			tilCnic.setError("Please enter your valid CNIC Number");
			etCnic.requestFocus();
			return;
		}else{
			tilCnic.setErrorEnabled(false);
			tilCnic.setError("");
		}
		
		// Needs at least 11 characters beginning with 03; for example 03001234567 passes, while
		// 3001234567 fails both tests.
		if(sMobile.length() < 11 || !sMobile.startsWith("03")){
			tilMobile.setErrorEnabled(true);
			tilMobile.setError("Please enter your valid Mobile Number");
			etMobile.requestFocus();
			return;
		}else{
			tilMobile.setErrorEnabled(false);
			tilMobile.setError("");
		}
		
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		
		if(Common.isOffline(this)){
			Snackbar bar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
			bar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
			TextView textView = (TextView) bar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.parseColor("#ffffff"));
			bar.show();
			return;
		}
		
		// Joins today's date with the mobile number, so the counter restarts each day and is kept
		// per number; PinGenerateTask rebuilds this key with the same pattern, and both must stay
		// identical or they would read different entries.
		String sKey 		= new SimpleDateFormat("dd-MM-yyyyy").format(new Date()); //Hyphen, small y
		int iPins 			= getSharedPreferences("AppInfo", Context.MODE_PRIVATE).getInt(sKey + "-" + sMobile, 0);
		// Five requests per day is the cap: with 0 to 4 stored the request goes ahead, and once
		// PinGenerateTask has raised the count to 5 every further tap stops here with an
		// indefinite snackbar.
		if(iPins >= 5){
			Snackbar bar = Snackbar.make(findViewById(R.id.svContents), "You cannot re-try more, please contact school office.", Snackbar.LENGTH_INDEFINITE);
			bar.getView().setBackgroundColor(getResources().getColor(R.color.colorAccent));
			TextView textView = (TextView) bar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.parseColor("#ffffff"));
			bar.show();
			return;
		}
		
		// Arguments are positional, read in doInBackground as index 0 type, 1 CNIC and 2 mobile
		// number.
		new PinGenerateTask(this).execute(sAccountType, sCnic, sMobile);
	}
	
	public void verifyPin(View v){
		TextInputLayout tilPin  = (TextInputLayout) findViewById(R.id.tilPinCode);
		EditText etPin 		= (EditText) findViewById(R.id.etPinCode);
		String sPinCode 		= etPin.getText().toString().trim();
		
		// At least six characters are required here; whether the PIN is right is decided by the
		// server response.
		if(sPinCode.length() < 6){
			tilPin.setErrorEnabled(true);
			tilPin.setError("Please enter the correct PIN Code");
			etPin.requestFocus();
			return;
		}else{
			tilPin.setErrorEnabled(false);
			tilPin.setError("");
		}
		
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		
		if(Common.isOffline(this)){
			Snackbar bar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
			bar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
			TextView textView = (TextView) bar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.parseColor("#ffffff"));
			bar.show();
			return;
		}
		
		new PinVerifyTask(this).execute(sPinCode);
	}
	
	public void setupPassword(View v){
		TextInputLayout tilPassword  = (TextInputLayout) findViewById(R.id.tilPassword);
		EditText etPassword 		 = (EditText) findViewById(R.id.etPassword);
		TextInputLayout tilCPassword = (TextInputLayout) findViewById(R.id.tilConfirmPassword);
		EditText etCPassword 		 = (EditText) findViewById(R.id.etConfirmPassword);
		String sPassword 			 = etPassword.getText().toString().trim();
		String sCPassword 			 = etCPassword.getText().toString().trim();
		
		if(sPassword.length() < 5){
			tilPassword.setErrorEnabled(true);
			tilPassword.setError("The Password length should be minimum 5 characters");
			etPassword.requestFocus();
			return;
		}else{
			tilPassword.setErrorEnabled(false);
			tilPassword.setError("");
		}
		
		// The confirmation must equal the trimmed password exactly; since the password already has
		// at least 5 characters, a matching confirmation always passes the length test too.
		if(sCPassword.length() < 5 || !sPassword.equals(sCPassword)){
			tilCPassword.setErrorEnabled(true);
			tilCPassword.setError("Invalid Password, please re-type your password to confirm");
			etCPassword.requestFocus();
			return;
		}else{
			tilCPassword.setErrorEnabled(false);
			tilCPassword.setError("");
		}
		
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		
		if(Common.isOffline(this)){
			Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();
			Snackbar bar = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
			bar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
			TextView textView = (TextView) bar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(Color.parseColor("#ffffff"));
			bar.show();
			return;
		}
		
		// Only the password is passed; the account type and mobile number come from the fields set
		// during the generate step.
		new PasswordResetTask(this).execute(sPassword);
	}
	
	@Override
	public void onBackPressed(){
		// From the verify panel, Back restores the account panel, clears the PIN and its error,
		// and re-enables Generate, which stayed disabled after a successful request; the daily
		// counter is not rolled back.
		if(iStep == 3){
			LinearLayout llInput = (LinearLayout) findViewById(R.id.llAccount);
			llInput.setVisibility(View.VISIBLE);
			
			LinearLayout llVerify = (LinearLayout) findViewById(R.id.llVerify);
			llVerify.setVisibility(View.GONE);
			
			TextInputLayout tilVerify = (TextInputLayout) findViewById(R.id.tilPinCode);
			tilVerify.setErrorEnabled(false);
			tilVerify.setError("");	
			
			final EditText etPin = (EditText) findViewById(R.id.etPinCode);
			etPin.setText("");
			
			Button btnGenerate = (Button) findViewById(R.id.btnGenerate);
			btnGenerate.setEnabled(true);
			
			iStep = 2;
		}else{
			super.onBackPressed();
		}
	}
	
	//Generate Pin Code
	public class PinGenerateTask extends AsyncTask<String, Void, String> {
		/**
		 * Built in the constructor on the UI thread, shown in onPreExecute and dismissed at the
		 * end of onPostExecute; the early return for a closing activity skips that dismiss.
		 */
		public final ProgressBox progressBox;
		
		public PinGenerateTask(Context context) {
			progressBox = ProgressBox.setup(context);
		}

		@Override
		public String doInBackground(String... parms) {
			// The key is recomputed on the background thread with the same pattern as generatePin,
			// so both address the same counter entry.
			String sKey 	  	= new SimpleDateFormat("dd-MM-yyyyy").format(new Date()); //Hyphen, small y
			SharedPreferences pref = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor appEditor = pref.edit();
			int iPins = pref.getInt(sKey + "-" + parms[2], 0);
			// The count is raised and committed synchronously before the request is sent, so
			// rejected or failed requests also use up one of the day's five attempts.
			appEditor.putInt(sKey+"-"+parms[2], iPins + 1);
			appEditor.commit();
			
			ContentValues params = new ContentValues();
			params.put("Type", parms[0]);
			params.put("CnicNo", parms[1]);
			params.put("MobileNo", parms[2]);
			params.put("TokenId", fcmToken);
			
			// Written on the background thread and read by PinVerifyTask and PasswordResetTask in
			// later steps.
			sType = parms[0];
			sCnicNo = parms[1];
			sMobileNo = parms[2];
			
			String sResult = API.POST("generate-account-pin-code.php", params);
			return sResult;
		}

		@Override
		public void onPostExecute(String sResult) {
			// if context is dead, return to prevent crash
			if(ResetPassword.this.isDestroyed() || ResetPassword.this.isFinishing()){
				return;
			}
			JSONObject responseObj;
			try {	
				responseObj = new JSONObject(sResult);
				// A response that parses but lacks Status, Code or Message throws JSONException
				// and falls to the catch, which re-enables Generate with a generic message.
				if(responseObj.getString("Status").equalsIgnoreCase("OK")) {
					sCode = responseObj.getString("Code");

					LinearLayout llInput = (LinearLayout) findViewById(R.id.llAccount);
					llInput.setVisibility(View.GONE);
					LinearLayout llVerify = (LinearLayout) findViewById(R.id.llVerify);
					llVerify.setVisibility(View.VISIBLE);

					// Generate stays disabled on success; only onBackPressed re-enables it when
					// returning to step 2.
					iStep = 3;
				} else {
					// The server's Message text is shown as-is on a red bar, and the button is
					// re-enabled so the user can correct the input and retry.
					Snackbar bar = Snackbar.make(contentLayout, responseObj.getString("Message"), Snackbar.LENGTH_LONG);
					bar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
					TextView textView = bar.getView().findViewById(R.id.snackbar_text);
					textView.setTextColor(Color.parseColor("#ffffff"));
					bar.show();

					Button btnGenerate = (Button) findViewById(R.id.btnGenerate);
					btnGenerate.setEnabled(true);
					EditText etCnic = (EditText) findViewById(R.id.etCnicNo);
					etCnic.requestFocus();
				}
			} catch (JSONException e) {
				Button btnGenerate = (Button) findViewById(R.id.btnGenerate);
				btnGenerate.setEnabled(true);

				Snackbar bar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
				bar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				TextView textView = bar.getView().findViewById(R.id.snackbar_text);
				textView.setTextColor(Color.parseColor("#ffffff"));
				bar.show();
			}

			progressBox.dismiss();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressBox.show();

			// Disabling the button before the request starts keeps a second tap from launching a
			// parallel request; every failure path in onPostExecute turns it back on.
			Button btnGenerate = (Button) findViewById(R.id.btnGenerate);
			btnGenerate.setEnabled(false);
		}
	}
	
	//Validate Pin Code
	public class PinVerifyTask extends AsyncTask<String, Void, String> {
		public final ProgressBox progressBox;
		
		public PinVerifyTask(Context context) {
			progressBox = ProgressBox.setup(context);
		}

		@Override
		public String doInBackground(String... parms) {
			// The stored notification title and message are cleared to empty strings before the
			// PIN is checked.
			SharedPreferences pref = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor appEditor = pref.edit();
			appEditor.putString("NotificationTitle", "");
			appEditor.putString("NotificationMessage", "");
			appEditor.commit();
			
			ContentValues params = new ContentValues();
			params.put("PinCode", parms[0]);
			// Mobile number, type and code all come from the generate step's fields, pairing this
			// PIN with the request that produced it.
			params.put("MobileNo", sMobileNo);
			params.put("Type", sType);
			params.put("Code", sCode);
			
			String sResult = API.POST("verify-account-pin-code.php", params);
			return sResult;
		}

		@Override
		public void onPostExecute(String sResult) {
			// if context is dead, return to prevent crash
			if(ResetPassword.this.isDestroyed() || ResetPassword.this.isFinishing()){
				return;
			}
			JSONObject responseObj;
			try {	
				responseObj = new JSONObject(sResult);
				if(responseObj.getString("Status").equalsIgnoreCase("OK")) {
					
					LinearLayout llInput = (LinearLayout) findViewById(R.id.llAccount);
					llInput.setVisibility(View.GONE);
					LinearLayout llVerify = (LinearLayout) findViewById(R.id.llVerify);
					llVerify.setVisibility(View.GONE);
					LinearLayout llPassword = (LinearLayout) findViewById(R.id.llPassword);
					llPassword.setVisibility(View.VISIBLE);
					
					// Prefills the username with the mobile number, the same value
					// PasswordResetTask later saves as Username.
					final EditText etUsername = (EditText) findViewById(R.id.etUsername);
					etUsername.setText(sMobileNo);
					
					// At step 4 Back falls through to super.onBackPressed and leaves the screen.
					iStep = 4;
				} else {
					Snackbar bar = Snackbar.make(contentLayout, responseObj.getString("Message"), Snackbar.LENGTH_LONG);
					bar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
					TextView textView = bar.getView().findViewById(R.id.snackbar_text);
					textView.setTextColor(Color.parseColor("#ffffff"));
					bar.show();

					Button btnVerify = (Button) findViewById(R.id.btnVerify);
					btnVerify.setEnabled(true);
					EditText etPin = (EditText) findViewById(R.id.etPinCode);
					etPin.requestFocus();
				}
			} catch (JSONException e) {
				Button btnVerify = (Button) findViewById(R.id.btnVerify);
				btnVerify.setEnabled(true);

				Snackbar bar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
				bar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				TextView textView = bar.getView().findViewById(R.id.snackbar_text);
				textView.setTextColor(Color.parseColor("#ffffff"));
				bar.show();
			}

			progressBox.dismiss();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressBox.show();

			// Re-enabled only on a rejected or unparseable response; on success the whole verify
			// panel is hidden instead.
			Button btnVerify = (Button) findViewById(R.id.btnVerify);
			btnVerify.setEnabled(false);
		}
	}
	
	public class PasswordResetTask extends AsyncTask<String, Void, String> {
		public final ProgressBox progressBox;
		
		public PasswordResetTask(Context context) {
			progressBox = ProgressBox.setup(context);
		}

		@Override
		public String doInBackground(String... parms) {
			ContentValues params = new ContentValues();
			// Type and mobile number identify the account from the earlier steps; only the new
			// password comes from this step's input.
			params.put("Type", sType);
			params.put("MobileNo", sMobileNo);
			params.put("Password", parms[0]);
			
			String sResult = API.POST("reset-password.php", params);
			return sResult;
		}

		@Override
		public void onPostExecute(String sResult) {
			// if context is dead, return to prevent crash
			if(ResetPassword.this.isDestroyed() || ResetPassword.this.isFinishing()){
				return;
			}
			JSONObject responseObj;
			try {	
				responseObj = new JSONObject(sResult);
				if(responseObj.getString("Status").equalsIgnoreCase("OK")) {
					
					// On success the account type and mobile number are stored under Type and
					// Username in preferences and mirrored in App's static fields.
					SharedPreferences pref = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor appEditor = pref.edit();
		        	appEditor.putString("Type", sType);
		        	appEditor.putString("Username", sMobileNo);
		        	appEditor.commit();
		        	App.sType 		= sType;
		        	App.sUsername	= sMobileNo;
					
					ResetPassword.this.finish();
					// The toast is raised after finish with the base context, so it still appears
					// as the screen closes.
					Toast.makeText(getBaseContext(), "Your Account Password has been Reset successfully", Toast.LENGTH_LONG).show();
				} else {
					Snackbar bar = Snackbar.make(contentLayout, responseObj.getString("Message"), Snackbar.LENGTH_LONG);
					bar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
					TextView textView = bar.getView().findViewById(R.id.snackbar_text);
					textView.setTextColor(Color.parseColor("#ffffff"));
					bar.show();

					Button btnPassword = (Button) findViewById(R.id.btnPassword);
					btnPassword.setEnabled(true);
					EditText etPassword = (EditText) findViewById(R.id.etPassword);
					etPassword.requestFocus();
				}
			} catch (JSONException e) {
				Button btnPassword = (Button) findViewById(R.id.btnPassword);
				btnPassword.setEnabled(true);

				Snackbar bar = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
				bar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				TextView textView = bar.getView().findViewById(R.id.snackbar_text);
				textView.setTextColor(Color.parseColor("#ffffff"));
				bar.show();
			}

			progressBox.dismiss();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressBox.show();

			Button btnPassword = (Button) findViewById(R.id.btnPassword);
			btnPassword.setEnabled(false);
		}
	}

}
