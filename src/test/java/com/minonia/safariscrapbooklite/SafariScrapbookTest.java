/*
 * Robolectric tests that drive the menu activity and the picture book activity through clicks, key
 * events, touch sequences and lifecycle steps. They check three things: the single media player
 * kept on the application object, the sound pool read by reflection, and which page drawable the
 * image switcher shows. Before each test, launch() registers both music tracks with the shadow
 * player and sets up the menu. Book tests chain pressStart, which returns the intent the start
 * button fires, into openBook, which launches the page activity with that intent and focuses the
 * switcher.
 */
package com.minonia.safariscrapbooklite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SafariScrapbookTest {

	private SafariApp app;
	private ActivityController<MainActivity> menu;

	@Before
	public void launch() {
		for (int track : new int[] {R.raw.mainmenu, R.raw.background}) {
			// MediaInfo(1000, 0) gives each track a 1000 ms duration and no preparation delay; the
			// shadow player fails on data sources it has no info for, so both tracks are
			// registered before any activity starts.
			ShadowMediaPlayer.addMediaInfo(track(track), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		menu = Robolectric.buildActivity(MainActivity.class).setup();
		app = (SafariApp) RuntimeEnvironment.getApplication();
	}

	private static DataSource track(int id) {
		// Built in the same form as the app's resource URI, so the DataSource comparison in
		// assertLooping matches by value.
		return DataSource.toDataSource("android.resource://com.minonia.safariscrapbooklite/" + id);
	}

	private void assertLooping(int id) {
		// Both activities use this one application-level player, so the check goes by data source
		// rather than by which screen created it.
		MediaPlayer player = app.audioPlayer;
		assertEquals(track(id), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
	}

	/** The shared player refuses calls in the wrong state, as a real MediaPlayer does. */
	private void emulateRealPlayer() {
		shadowOf(app.audioPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
	}

	private ImageButton button(int id) {
		return menu.get().findViewById(id);
	}

	private Intent pressStart() {
		button(R.id.ImageButton01).performClick();
		return shadowOf(menu.get()).getNextStartedActivity();
	}

	private ActivityController<PageActivity> openBook() {
		ActivityController<PageActivity> book = Robolectric.buildActivity(PageActivity.class, pressStart()).setup();
		book.get().findViewById(R.id.ImageSwitcher01).requestFocusFromTouch();
		return book;
	}

	private static int shownPage(PageActivity book) {
		ImageSwitcher pic = book.findViewById(R.id.ImageSwitcher01);
		// Reads the resource id that the shadow records for the drawable, which tells which page
		// image was set.
		return shadowOf(((ImageView) pic.getChildAt(1)).getDrawable()).getCreatedFromResId();
	}

	private static boolean key(PageActivity book, int action, int keyCode) {
		return book.dispatchKeyEvent(new KeyEvent(action, keyCode));
	}

	private static void touch(PageActivity book, float... xy) {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// The first pair becomes ACTION_DOWN, the last ACTION_UP and any pairs between
			// ACTION_MOVE. Two equal points make a tap; 50, 150, 250 on one row make a 200 px
			// rightward swipe. Each point is 20 ms after the previous, since i steps by 2.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			book.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action, xy[i], xy[i + 1], 0));
		}
		// Runs whatever the touch handling posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private SoundPool soundPool() {
		// Private field on the application, so renaming it there breaks these tests.
		return ReflectionHelpers.getField(app, "soundPool");
	}

	@Test
	public void launchShowsMenuAndLoopsMenuTrack() {
		assertNotNull(button(R.id.ImageButton01));
		assertNotNull(button(R.id.ImageButton02));
		// At launch the music button shows the music-on image.
		assertEquals(R.drawable.buttonmusicon, shadowOf(button(R.id.ImageButton03).getBackground()).getCreatedFromResId());
		assertLooping(R.raw.mainmenu);
	}

	@Test
	public void musicButtonTurnsMenuTrackOffAndOnAcrossRotation() {
		emulateRealPlayer();
		button(R.id.ImageButton03).performClick();
		assertFalse(app.audioPlayer.isPlaying());

		// Recreation stands in for rotation; the off choice has to survive, which the
		// buttonmusicoff background then shows.
		menu.recreate();
		emulateRealPlayer();
		ImageButton music = button(R.id.ImageButton03);
		assertEquals(R.drawable.buttonmusicoff, shadowOf(music.getBackground()).getCreatedFromResId());

		music.performClick();
		assertEquals(R.drawable.buttonmusicon, shadowOf(music.getBackground()).getCreatedFromResId());
		assertLooping(R.raw.mainmenu);
	}

	@Test
	public void startOpensBookWithMusicChoiceAndStopsMenuTrack() {
		MediaPlayer menuTrack = app.audioPlayer;
		Intent started = pressStart();
		assertEquals(PageActivity.class.getName(), started.getComponent().getClassName());
		// Music was on at launch, so the menu passes true to the book.
		assertTrue(started.getBooleanExtra("musicOn", false));
		assertFalse(menuTrack.isPlaying());
	}

	@Test
	public void fullAppOpensStoreSearch() {
		button(R.id.ImageButton02).performClick();
		Intent started = shadowOf(menu.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://search?q=pname:com.minonia.safariscrapbook", started.getDataString());
	}

	@Test
	public void swipeAndDpadTurnPages() {
		PageActivity book = openBook().get();
		assertEquals(R.drawable.page1, shownPage(book));
		// A 200 px swipe to the right moves from page1 to page2.
		touch(book, 50, 200, 150, 200, 250, 200);
		assertEquals(R.drawable.page2, shownPage(book));
		// dispatchKeyEvent returns true when the book handled the key.
		assertTrue(key(book, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(R.drawable.page1, shownPage(book));
	}

	@Test
	public void touchAndDpadCentrePlayThePagesAnimal() {
		PageActivity book = openBook().get();
		// A tap on page 1 plays that page's cat sound.
		touch(book, 160, 200, 160, 200);
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.cat));
		// Turning the page alone must not play the next animal; only DPAD_CENTER plays cow on page
		// 2.
		key(book, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.cow));
		key(book, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.cow));
	}

	@Test
	public void bookLoopsItsTrackAndKeepsPageAcrossRotationAndLeaving() {
		ActivityController<PageActivity> book = openBook();
		assertLooping(R.raw.background);
		// Two presses from page1 reach page3, which the recreated activity must restore.
		key(book.get(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		key(book.get(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);

		book.recreate();
		assertEquals(R.drawable.page3, shownPage(book.get()));
		assertLooping(R.raw.background);

		book.pause();
		assertFalse(app.audioPlayer.isPlaying());
		book.resume();
		assertLooping(R.raw.background);

		// Captured before destroy, because the field's array is recycled then; a recycled
		// TypedArray throws RuntimeException from length().
		TypedArray pics = ReflectionHelpers.getField(book.get(), "pics");
		book.pause().stop().destroy();
		assertThrows(RuntimeException.class, pics::length); // recycled
	}

	@Test
	public void lowMemoryReleasesSoundsAndPlayer() {
		PageActivity book = openBook().get();
		SoundPool sounds = soundPool();
		// After low memory the player is null and the sound pool is released, so DPAD_CENTER on
		// page 1 records no cat sound.
		app.onLowMemory();
		assertNull(app.audioPlayer);
		key(book, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.cat));
	}

	private static void fling(PageActivity book, float x1, float y1, float x2, float y2, float vx, float vy) {
		MotionEvent start = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0);
		MotionEvent end = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x2, y2, 0);
		// Calls the inner detector's onFling directly with chosen velocities, skipping the
		// touch-event path.
		book.new MyGestureDetector().onFling(start, end, vx, vy);
	}

	@Test
	public void flingRules() {
		PageActivity book = openBook().get();
		fling(book, 100, 200, 160, 200, 1000, 0); // 60 px: too short
		fling(book, 100, 200, 300, 451, 1000, 100); // drifts 251 px vertically
		fling(book, 100, 200, 300, 200, 500, -500); // equal velocities
		assertEquals(R.drawable.page1, shownPage(book));
		// A leftward fling from page1 wraps back to page16, so the book has sixteen pages.
		fling(book, 300, 200, 100, 200, -1000, 0); // left: previous
		assertEquals(R.drawable.page16, shownPage(book));
		fling(book, 100, 200, 300, 200, 1000, 0); // right: next
		assertEquals(R.drawable.page1, shownPage(book));
		fling(book, 100, 300, 100, 100, 0, -1000); // up: previous
		assertEquals(R.drawable.page16, shownPage(book));
		fling(book, 100, 100, 100, 300, 0, 1000); // down: next
		assertEquals(R.drawable.page1, shownPage(book));
	}

	@Test
	public void pagesWrapAtBothEnds() {
		PageActivity book = openBook().get();
		// Going back from page1 wraps to page16, and forward from page16 wraps to page1.
		key(book, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(R.drawable.page16, shownPage(book));
		key(book, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(R.drawable.page1, shownPage(book));
	}

	@Test
	public void onlyDpadKeyPressesTurnPages() {
		PageActivity book = openBook().get();
		// The key release is ignored, and a letter key is not handled, so dispatchKeyEvent returns
		// false.
		key(book, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertFalse(key(book, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(R.drawable.page1, shownPage(book));
	}

	@Test
	public void savedMusicChoiceWinsOverIntentAndNeitherKeepsMusicOff() {
		Intent musicOff = new Intent(app, PageActivity.class).putExtra("musicOn", false);
		Bundle saved = new Bundle();
		saved.putBoolean("musicOn", true);
		// setup(saved) hands the bundle to the activity, and its true choice overrides the
		// intent's false.
		Robolectric.buildActivity(PageActivity.class, musicOff).setup(saved);
		assertLooping(R.raw.background);

		// With no extra and no saved state, music stays off.
		Robolectric.buildActivity(PageActivity.class, new Intent(app, PageActivity.class)).setup();
		assertFalse(app.audioPlayer.isPlaying());
	}
}
