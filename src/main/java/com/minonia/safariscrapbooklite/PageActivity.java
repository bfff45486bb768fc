/*
 * Shows the scrapbook pages one at a time in an ImageSwitcher and plays the matching sound on a
 * tap, a long press, the D-pad center key or onClick. Swipes and D-pad keys move through the pics
 * resource array with wrap-around, using a shared currentIndex that also picks the sound in
 * SafariApp. The page index and the music flag survive recreation through the saved-state bundle.
 * onResume and onPause start and stop the shared background track according to that flag.
 */
package com.minonia.safariscrapbooklite;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

public class PageActivity extends Activity {
	
	SafariApp appContext;

	private TypedArray pics;
	private ImageSwitcher pic;

	private int currentIndex;
	private GestureDetector gestureDetector;
	private Animation outAnim;
	private Animation nextAnim;
	private Animation prevAnim;
	
	private boolean musicOn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page);

		appContext = (SafariApp)getApplicationContext();
		
		Intent callingIntent = getIntent();
		
		// Saved state takes precedence over the intent extra; with neither, musicOn stays false
		// and no music plays.
		if (savedInstanceState != null && savedInstanceState.containsKey("musicOn")) {
			musicOn = savedInstanceState.getBoolean("musicOn");
		} else if (callingIntent.hasExtra("musicOn")) {
			musicOn = callingIntent.getBooleanExtra("musicOn", false);
		}

	
		// Defaults to the first page; a restored index is used below to fetch a page without any
		// range check.
		currentIndex = 0;
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("currentIndex")) {
				currentIndex = savedInstanceState.getInt("currentIndex");
			}
		}
		
		pic = (ImageSwitcher)findViewById(R.id.ImageSwitcher01);
		pic.setFactory(new MyImageSwitcherFactory());

		// XML defined animations
		
		outAnim = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);
		outAnim.setDuration(1000);
		
		// The incoming page slides in after a 200 ms delay with an overshoot, while the old one
		// fades out over one second; next and previous differ only in slide direction, and
		// prevAnim comes from the app's own anim resources.
		nextAnim = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		nextAnim.setDuration(1000);
		nextAnim.setStartOffset(200);
		nextAnim.setInterpolator(this, android.R.anim.overshoot_interpolator);

		prevAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
		prevAnim.setDuration(1000);
		prevAnim.setStartOffset(200);
		prevAnim.setInterpolator(this, android.R.anim.overshoot_interpolator);

		pic.setOutAnimation(outAnim);
		pic.setInAnimation(nextAnim);
		
		// load the page images and show the current one
		pics = getResources().obtainTypedArray(R.array.pics);
		// pics stays open for the activity's lifetime so pages can be fetched on demand; onDestroy
		// recycles it.
		pic.setImageDrawable(pics.getDrawable(currentIndex));
		
		gestureDetector = new GestureDetector(new MyGestureDetector());
	
		pic.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	          // Touches on the switcher go only to the gesture detector, whose result decides
	          // whether the touch is consumed.
	          return gestureDetector.onTouchEvent(event);
	        }
	      });
		
		pic.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Only key-down events act; up and left go back, right and down go forward.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_LEFT:
						previousImage();
						result = true;
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
					case KeyEvent.KEYCODE_DPAD_DOWN:
						nextImage();
						result = true;
						break;
					case KeyEvent.KEYCODE_DPAD_CENTER:
						playSound();
						result = true;
						break;
					}
				}
				return result;
			}
		});
	}
	
	public void nextImage() {
		// The in-animation is set before the new drawable, so the swap uses the forward slide.
		pic.setInAnimation(nextAnim);
		int idx = nextIndex(pics.length());
		pic.setImageDrawable(pics.getDrawable(idx));
	}
	
	public void previousImage() {
		pic.setInAnimation(prevAnim);
		int idx = previousIndex(pics.length());
		pic.setImageDrawable(pics.getDrawable(idx));
	}

	public int nextIndex(int maxval) {
		// Wraps to the start: with 5 pages, index 4 gives (4 + 1) % 5 = 0; maxval must be
		// positive, because zero would divide by zero.
		currentIndex = (currentIndex + 1) % maxval;
		return currentIndex;
	}

	public int previousIndex(int maxval) {
		currentIndex = currentIndex - 1;
		// Wraps to the end: with 5 pages, index 0 becomes -1 and then 4.
		if (currentIndex < 0) {
			currentIndex = maxval - 1;
		}
		return currentIndex;
	}
	
	public void playSound() {
		// The page index is also the sound index, so the sounds array needs at least as many
		// entries as pics.
		appContext.playSound(currentIndex);
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_MIN_DISTANCE = 60;
		private static final int SWIPE_THRESHOLD_VELOCITY = 80;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// A fling that drifts more than 250 px vertically is ignored, so a vertical swipe
				// must move more than 60 and at most 250 px.
				if (Math.abs(e1.getY() - e2.getY()) <= SWIPE_MAX_OFF_PATH) {
					boolean horizontal = false;
					boolean vertical = false;
					// The axis with the larger speed sets the direction; equal speeds set neither
					// flag, so no page turns.
					if (Math.abs(velocityX) > Math.abs(velocityY)) {
						horizontal = true;
					}
					if (Math.abs(velocityY) > Math.abs(velocityX)) {
						vertical = true;
					}

					// Start minus end: a positive dX means the finger moved left, and a positive
					// dY means it moved up.
					float dX = e1.getX() - e2.getX();
					float dY = e1.getY() - e2.getY();

					// Left or upward swipes go back; e.g. x from 300 to 200 gives dX = 100 > 60,
					// and with |velocityX| = 500 > 80 previousImage runs.
					if ((horizontal && dX > SWIPE_MIN_DISTANCE && Math
							.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
							|| (vertical && dY > SWIPE_MIN_DISTANCE && Math
									.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)) {
						previousImage();
					} else if ((horizontal && -dX > SWIPE_MIN_DISTANCE && Math
							.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
							|| (vertical && -dY > SWIPE_MIN_DISTANCE && Math
									.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)) {
						nextImage();
					}
				}
			} catch (Exception e) {
			}
			// Any exception during the checks is swallowed, and false is returned whether or not a
			// page turned.
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			playSound();
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Using the confirmed single tap means a double tap does not trigger this sound.
			playSound();
			return true;
		}
	}

	public void onClick(View theButton) {
		playSound();
	}

	private class MyImageSwitcherFactory implements ViewSwitcher.ViewFactory {
		public View makeView() {
			// ImageSwitcher calls this to build its child views; FIT_XY stretches each page to
			// fill the view, ignoring aspect ratio.
			ImageView imageView = new ImageView(PageActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);

			imageView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			return imageView;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("musicOn", musicOn);
		outState.putInt("currentIndex", currentIndex);
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Reads the same bundle that onCreate already used, so the values match; the page image is
    	// not redrawn here.
    	if (savedInstanceState.containsKey("currentIndex")) {
    		currentIndex = savedInstanceState.getInt("currentIndex");
		}
		if (savedInstanceState.containsKey("musicOn")) {
			musicOn = savedInstanceState.getBoolean("musicOn");
		}
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	appContext.loadSounds(appContext);  
    	// With music on, the page track restarts from a fresh player; with music off, the current
    	// player is only paused.
    	if (musicOn) {
    		appContext.stopBackground();
    		appContext.loadBackground(R.raw.background);
    		appContext.loopBackground();
    	} else {
    		appContext.pauseBackground();
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	appContext.stopBackground();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Releases the page array held since onCreate.
    	pics.recycle();
    }
	
}
