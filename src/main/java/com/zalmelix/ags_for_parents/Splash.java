/*
 * Shows the splash layout over the lock screen with the display kept on, then after 4000 ms opens
 * App and finishes itself. The handler holds that delayed launch, and onDestroy clears it.
 */
package com.zalmelix.ags_for_parents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Splash extends Activity {
	
	/**
	 * Holds the delayed launch so onDestroy can cancel it if the splash closes first.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		FirebaseApp.initializeApp(this);
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		
		// These flags let the splash appear over the keyguard and switch the display on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//Start App
		handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), App.class);
                startActivity(intent);
                finish();
            }
        }, 4000);
	}
	
	@Override
	protected void onDestroy() {
		// Passing null removes every pending callback and message on this handler, so leaving
		// early never starts App.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
