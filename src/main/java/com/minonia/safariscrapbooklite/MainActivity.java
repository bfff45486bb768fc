/*
 * Runs the menu screen, where three image buttons toggle background music, open the scrapbook
 * pages, and open a market search for the full app. The musicOn flag drives the toggle's icon and
 * the shared player in SafariApp. It is saved across recreation and passed to PageActivity as an
 * intent extra. Each resume reloads the menu track, and each pause stops it.
 */
package com.minonia.safariscrapbooklite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class MainActivity extends Activity {
	
	SafariApp appContext;
	/**
	 * Starts true, so a fresh launch plays the menu track in onResume; only the music button and
	 * restored state change it.
	 */
	boolean musicOn = true;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        appContext = (SafariApp)getApplicationContext();
     
        ImageButton btn = (ImageButton)findViewById(R.id.ImageButton03);
        btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				ImageButton btn = (ImageButton)v;
				// Turning off pauses rather than stops, so turning back on can resume the same
				// player with loopBackground.
				if (musicOn) {
					btn.setBackgroundResource(R.drawable.buttonmusicoff);
					musicOn = false;
					appContext.pauseBackground();
				} else {
					btn.setBackgroundResource(R.drawable.buttonmusicon);
					musicOn = true;
					appContext.loopBackground();
				}
			}
		});
        
        ImageButton startBtn = (ImageButton)findViewById(R.id.ImageButton01);
        startBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, PageActivity.class);
				intent.putExtra("musicOn", musicOn);
				startActivity(intent);
				// Stops the menu track once the page screen is launched; PageActivity starts its
				// own track from the passed flag.
				appContext.stopBackground();
			}
		});
        
        ImageButton fullBtn = (ImageButton)findViewById(R.id.ImageButton02);
        fullBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Uri uri = Uri.parse("market://search?q=pname:com.minonia.safariscrapbook");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent); 
			}
		});
        
        // Restores the flag and makes the button icon match it.
        if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("musicOn")) {
				musicOn = savedInstanceState.getBoolean("musicOn");
				initializeMusicButton();
			}
		} 
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		outState.putBoolean("musicOn", musicOn);
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("musicOn")) {
			musicOn = savedInstanceState.getBoolean("musicOn");
			initializeMusicButton();
		}
	}
    
    private void initializeMusicButton() {
		ImageButton btn = (ImageButton)findViewById(R.id.ImageButton03);
		if (musicOn) {
			btn.setBackgroundResource(R.drawable.buttonmusicon);
		} else {
			btn.setBackgroundResource(R.drawable.buttonmusicoff);
		}
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// loadSounds does nothing; the effects were loaded once in SafariApp.onCreate.
    	appContext.loadSounds(appContext);  
    	if (musicOn) {
    		// Replaces whatever player is current, including one left by PageActivity, with a new
    		// menu-track player, since a stopped player cannot simply be restarted.
    		appContext.stopBackground();
    		appContext.loadBackground(R.raw.mainmenu);
    		appContext.loopBackground();
    	} else {
    		// A fresh, unstarted player, so that the music button can start the menu track.
    		appContext.loadBackground(R.raw.mainmenu);
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// A stopped player cannot play again, which is why onResume always loads a new one.
    	appContext.stopBackground();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
}
