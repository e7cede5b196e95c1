package com.mimera.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * An abstract class that defines all the displaying behaviours that apps in the Flip
 * Card series share.
 * To use this, start an activity of that class, by doing something like this:
 * 
 * public class SpanishActivity extends FlipCardActivity {
 * 		protected Card makeStartingCard() {
 * 			return new VocabularyCard(this);
 * 		}
 * }
 * 
 * (change for the appropriate starting card)
 *
 */
public abstract class FlipCardActivity extends Activity implements View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener {
	// "constants"...
	protected final String TAG = this.getClass().getName();
	/**
	 * Static so it survives the activity being recreated. onStop stores the shown card's ordinal
	 * here, and onStart rebuilds the card from it.
	 */
	protected static int startingCardOrdinal = 0;  // static so that the position survives activity reloads.
	protected static final Random random = new Random(System.currentTimeMillis());
	protected static boolean inQuizMode = false;  // static so we remember quiz mode between activity reloads.
	protected static boolean inStarMode = false;  // Same, for "star mode" (where you only show starred cards)
	/**
	 * onStart reads this to reopen a double-sided card on the side last shown. showReverse toggles
	 * it, and switchToReverse clears it before any move to another card.
	 */
	protected static boolean cardIsReversed = false;  // Same again, where you can flip to the last displayed side
	
	// Options for our settings menu.
	protected static final int itemID_quiz = 0;  
	protected static final int itemID_about = 1;
	protected static final int itemID_starred = 2;
	protected static final int itemID_tellAFriend = 3;
	protected static final int itemID_edit = 4;	
	/**
	 * Any new menu id must be numbered above this and this must be raised to match, so ids stay
	 * distinct.
	 */
	protected static final int itemID_LAST = itemID_edit;  // nb: this must define the highest id above.
	
	// animations for the main card applet
	protected Animation nextInAnim, nextOutAnim;
	protected Animation prevInAnim, prevOutAnim;
	protected Animation randInAnim, randOutAnim;
	protected Animation flip3dNextInAnim, flip3dNextOutAnim;
	protected Animation flip3dPrevInAnim, flip3dPrevOutAnim;
	
	// swipes on the card load the next/previous card
	protected GestureDetector gestureDetector;
	
	// current layout and objects on our activity
	protected ViewAnimator cardHolder;
	protected Card current;
	protected FlipCardApplication app;
	
	/** Set of cards that are starred (a vector so it can be serialised for persistence). */
	protected Vector<Integer> starredCards;  
	
	/** used during browsing to track where we are in the list of starred cards, so that moving 
	 * next/previous goes to the next/prev in the list */ 
	protected int positionInStarredCards = 0;

	// Managers and locks for screen control while the flip card is displayed 
	protected PowerManager.WakeLock brightnessLock;  // keeps our app visible by preventing the screen fadeout
	protected Vibrator vibe;
	
	/** Implemented by your subclass: return a new instance of the card type this app shows
	 * (a VocabularyCard, MedicationCard, etc).
	 * @return the card to start from
	 */
	protected abstract Card makeStartingCard(); 
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get a handle to our app class object, and use it to persist data
        this.app = (FlipCardApplication) this.getApplication();
        
        // On failure loadStarredCards leaves the field as it was, which is null on a fresh
        // process, so an empty list is made here.
        if (!loadStarredCards()) { // load the set of starred cards; or create a new one if it can't be loaded.
        	starredCards = new Vector<Integer>();  
        }
        
        // init our gesture detector for touch events (we don't implement OnGestureListener,
        // so we're going to wrap it in our own inner class)
        gestureDetector = new GestureDetector(this, new TouchSwipeListener(this));
        
        // Android window decoration stuff
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                      WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Load buttons, etc and display
        setContentView(R.layout.main);
        findViewById(R.id.main_button_previous).setOnClickListener(this);
        findViewById(R.id.main_button_next).setOnClickListener(this);
        findViewById(R.id.main_button_random).setOnClickListener(this);
        findViewById(R.id.main_button_settings).setOnClickListener(this);
        findViewById(R.id.main_button_edit).setOnClickListener(this);
		cardHolder = (ViewAnimator) findViewById(R.id.main_switcher);
		
        // Init our wakelock immediately, though we won't use it until much later in the lifecycle of the app
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		this.brightnessLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "flipcard activity");
		
		// Initiate our vibe
		this.vibe = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		
		// Pass volume controls to the media channel, not ringtones or whatever
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// init anims
		initAnims();
    }

    /** loads the starred cards from our persistence layer.
    *
    * @return true if the list was loaded
    */
   @SuppressWarnings("unchecked")
	protected boolean loadStarredCards() {   	
		boolean success = true;
		try {
			// Any failure, including a missing file or a stream that is not a Vector, returns
			// false and leaves starredCards unchanged.
			FileInputStream fis = openFileInput("starredCards");  // will throw file not found if not present!
			ObjectInputStream ois = new ObjectInputStream(fis);				
			starredCards = (Vector<Integer>) ois.readObject();  // will throw classnotfound if not successful
			ois.close();
			fis.close();
		} catch (Exception e) {
			success = false;
			Log.e(TAG, "Could not load starred cards list");
		}
		return success;	
	}

	/** saves the starred cards list to our persistence layer.
	 *
	 * @return true if the list was saved
	 */
	protected boolean saveStarredCards() {
		boolean success = true;
		try {
			// MODE_PRIVATE replaces the whole file, so each save writes the full current list.
			FileOutputStream fos = openFileOutput("starredCards", Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(starredCards);
			oos.close();
			fos.close();
		} catch (Exception e) {
			success = false;
			Log.e(TAG, "Couldn't save starred cards list to a file");
		}
		return success;
	}

	/**
     * Set up all the transition animations.
     */
    protected void initAnims() {
		// prep anims for transitions
		prevInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left);
		prevOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_right);
		nextInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right);
		nextOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_left);
		randInAnim = AnimationUtils.loadAnimation(this, R.anim.scale_and_rotate_in);
		randOutAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		
		// setup 3D flip animations
		int centreX = getWindowManager().getDefaultDisplay().getWidth() / 2;
		int centreY = getWindowManager().getDefaultDisplay().getHeight() / 2;
		this.flip3dNextOutAnim = new Flip3dAnimation(centreX, centreY, true, true);
		this.flip3dNextInAnim = new Flip3dAnimation(centreX, centreY, true, false);        
		this.flip3dPrevOutAnim = new Flip3dAnimation(centreX, centreY, false, true);
		this.flip3dPrevInAnim = new Flip3dAnimation(centreX, centreY, false, false);        
	}
    
	/* Life-cycle methods */
    @Override
	protected void onStart() { 
		super.onStart();
		// The card is rebuilt from the static ordinal rather than kept, so any Card subclass must
		// be able to recreate itself from its ordinal.
		Card card = makeStartingCard().fromOrdinal(startingCardOrdinal);
		if (cardIsReversed && card instanceof DoubleSidedCard) {
			card = ((DoubleSidedCard) card).reverse();
		}		
		transition(card);
	}

    @Override
	protected void onStop() {
		// Reads the ordinal before disposing the card. This relies on onStart having already set
		// current through transition.
		startingCardOrdinal = current.getOrdinal();
		current.onDispose();	
		super.onStop();
	}

    @Override
	protected void onResume() {
		super.onResume();
		// Acquired here and released in onPause so the screen is held bright only while the
		// activity is in the foreground. The two calls must stay paired.
		brightnessLock.acquire();		
		// track the page view when resuming
		app.trackPageView("/Main");
		// reload our starred cards
		loadStarredCards();
    }	

    @Override
	protected void onPause() {
		super.onPause();
		brightnessLock.release();
		// save our starred cards
		saveStarredCards();
	}

    @Override
    public void onDestroy() {
    	// save our starred cards
	    saveStarredCards();
		super.onDestroy();
	}

	/**
     * Disables the back, search and call keys during the flip card activity.
     * Back and call show a toast telling the user how to exit instead.
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "back button pressed");
			Toast.makeText(this, R.string.toExit, 3).show();  // toast is needed so the user knows what's going on.
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Log.d(TAG, "search button pressed");
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_CALL) {
			Log.d(TAG, "begin call button pressed");
			Toast.makeText(this, R.string.toExit, 3).show();
			handled = true;
		} else {
			// pass on the parent method
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}

	/* OnClickListener method(s) */
    @Override
    public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.main_button_previous) {
			app.trackEvent("Button", "Clicked", "Previous");
			showPrevious();
		} else if (id == R.id.main_button_next) {
			app.trackEvent("Button", "Clicked", "Next");
			showNext();
		} else if (id == R.id.main_button_random) {
			app.trackEvent("Button", "Clicked", "Random");
			showRandom();
		} else if (id == R.id.main_button_settings) {
			app.trackEvent("Button", "Clicked", "Settings");
			openOptionsMenu();
		} else if (id == R.id.flip_button) {
			app.trackEvent("Button", "Clicked", "Flip");
			showReverse();				
		} else if (id == R.id.main_button_edit) {
			app.trackEvent("Button", "Clicked", "Edit");	
			
			// Only EditableCard instances can be handed to the editor. Other cards get a toast
			// instead of the dialog.
			if (!(this.current instanceof EditableCard)) {
				Toast.makeText(this, R.string.error_card_uneditable, 3).show();
			} else {	
				new AlertDialog.Builder(this).setMessage(R.string.confirmation_start_editor)
				.setCancelable(true)
				.setPositiveButton(R.string.confirmation_yes,
			        new DialogInterface.OnClickListener() {
			        	@Override
			        	public void onClick(DialogInterface dialog, int id) {
			        		startEditor();
			        	}
			        })
			        .setNegativeButton(R.string.confirmation_no, null)
			        .show();
			}
		} else {
			assert false;
		}
	}
	
    /* OnTouchListener methods */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	return gestureDetector.onTouchEvent(event);
    }
    
    @Override
    public boolean	onTouchEvent(MotionEvent event) {
		// pass along our user's finger touch to our gesture detector instance.
		return gestureDetector.onTouchEvent(event);
	}
	
	/**
     * Displays a randomly selected card from the store.
     */    
    public void showRandom() {
    	// go back to the front side before moving on
    	if (cardIsReversed) {
    		// Flips back to the front first, so cardIsReversed is false before the next card is
    		// shown.
    		switchToReverse();
    	}
    	
    	cardHolder.setInAnimation(randInAnim);
		cardHolder.setOutAnimation(randOutAnim);
		
		// in "star mode" show a random STARRED card instead of any random one.
		if (inStarMode) {
			// nextInt needs a non-empty list. Star mode is left when the last star is removed, and
			// the menu offers star mode only when stars exist.
			int i = random.nextInt(starredCards.size());
			transition(current.fromOrdinal(starredCards.get(i)));
		} else {
			transition(current.random());
		}
	}
	
	/**
     * Displays the other side of the current flash card (if supported!)
     */
    public void showReverse() {
		if (!(current instanceof DoubleSidedCard)) {
			Log.d(TAG, "Asked to reverse a single sided card: " + current.toString());
		} else {
			// toggle: if we were showing the "reverse", now go back to the front.
			// else, show the reverse instead.
			cardIsReversed = !cardIsReversed;
			if (cardIsReversed) {
				cardHolder.setInAnimation(flip3dPrevInAnim);
				cardHolder.setOutAnimation(flip3dPrevOutAnim);
			} else {
				cardHolder.setInAnimation(flip3dNextInAnim);
				cardHolder.setOutAnimation(flip3dNextOutAnim);
			}
			transition(((DoubleSidedCard) current).reverse());
		}
	}

	/*
	 * Flips the card back without being affected by quiz mode,
	 * restoring the quiz mode setting afterwards.
	 */
	private void switchToReverse() {
		// Quiz mode is off during this flip so that card code calling isInQuizMode() sees false.
		// It is restored afterwards, even though this flip was not the user's choice.
		boolean saveInQuizMode = inQuizMode;
		inQuizMode = false;		
		this.showReverse();
		inQuizMode = saveInQuizMode;
	}
	
	/**
     * Switches to the previous card index.
     */
    public void showPrevious() {
    	// go back to the front side before moving on
    	if (cardIsReversed) {
    		switchToReverse();
    	}
    	
    	// previous and next have proper directionality.
		cardHolder.setInAnimation(prevInAnim);
		cardHolder.setOutAnimation(prevOutAnim);
		
		if (inStarMode) {
			// browse through the starred card list, wrapping to the end.
			positionInStarredCards--;
			// Wraps backwards, e.g. position 0 with 3 starred cards goes to 2. A position past the
			// end of a list that has shrunk also goes to its last card.
			if (positionInStarredCards < 0 || positionInStarredCards >= starredCards.size()) {
				positionInStarredCards = starredCards.size() - 1;
			}
			Integer prevCardOrdinal = starredCards.get(positionInStarredCards);
			transition(current.fromOrdinal(prevCardOrdinal));
		} else {
			transition(current.previous());
		}
	}
	
	/**
     * Switches to the next card index.
     */
    public void showNext() {
    	// go back to the front side before moving on
    	if (cardIsReversed) {
    		switchToReverse();
    	}
    	
		cardHolder.setInAnimation(nextInAnim);
		cardHolder.setOutAnimation(nextOutAnim);
		// browse through the starred card list, wrapping to the start.
		if (inStarMode) {
			positionInStarredCards++;
			// Wraps forwards, e.g. position 2 with 3 starred cards goes to 3, then 0. The >= check
			// also brings the position back into range after the list has shrunk.
			if (positionInStarredCards >= starredCards.size()) {
				positionInStarredCards = 0;
			}
			Integer nextCardOrdinal = starredCards.get(positionInStarredCards);
			transition(current.fromOrdinal(nextCardOrdinal));
		} else {
			transition(current.next());
		}
	}
	
	/** checks if the card is in our starred cards Vector.
	 * 
	 * @param c
	 * @return
	 */
	protected boolean isCardStarred(Card c) {
		// Ordinals are autoboxed, and Vector.contains compares Integer values with equals, not
		// identity.
		return starredCards.contains(c.getOrdinal());
	}
	
	/** updates the starred cards list so it's correct for the given card.
	 * 
	 * @param c
	 * @param addIt
	 */
	protected void setCardStarred(Card c, boolean addIt) {
		if (addIt) {  // add the card if it's not present yet
			// Kept free of duplicates, so one remove always unstars a card completely.
			if (!starredCards.contains(c.getOrdinal())) {
				starredCards.add(c.getOrdinal());				
			}
		} else {  // remove the card
			// The index is looked up first and then removed by position. Calling remove with the
			// int ordinal would pick the remove(int index) overload and delete the wrong entry.
			int index = starredCards.indexOf(c.getOrdinal());
			if (index >= 0) { starredCards.remove(index); }  // does nothing if "c" wasn't a member for some reason
			// leave star mode if no starred cards remain
			if (starredCards.size() == 0 && inStarMode) {
				setStarMode(false);
			}
		}
	}
	
	/**
	 * Shows the given card and makes it current. The old card is disposed first, and the animator
	 * keeps at most two children: the outgoing and the incoming card view.
	 */
	public void transition(Card next) {
		Log.d(TAG, "Transition to " + next);

		if (current != null) {
			current.onDispose();  // eg: turn off audio
			if (cardHolder.getChildCount() > 1) {
				// Drops the oldest view before adding the new one. Without this, views would build
				// up on every move.
				cardHolder.removeViewAt(0);
			}
		}

		current = next;			
		cardHolder.addView(current.getView());
		cardHolder.showNext();
		current.onExpose();  // eg: start audio
		
		// Optional support for starred cards.
        // Will stay null for cards that don't support it.
        ToggleButton starButton = (ToggleButton) current.getView().findViewById(R.id.star_button);
        if (starButton != null) {
        	Log.d(TAG, "starButton found for " + current.toString());
        	// The checked state is set before this activity is attached as listener, so syncing
        	// the button does not call setCardStarred.
        	starButton.setChecked(this.isCardStarred(current));
        	starButton.setOnCheckedChangeListener(this);
        }
        
        // The content area is display only: stop the user typing in it.
        EditText edit = (EditText) current.getView().findViewById(R.id.content_text);
        // The view is made non-focusable and given no input type, so no soft keyboard appears and
        // the text cannot be typed into.
        if (edit != null) {
        	edit.setFocusable(false);
        	edit.setInputType(InputType.TYPE_NULL);
        }
	}
	
	/**
	 * Create our main settings menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The order values 0 to 4 put quiz first, then starred 1 and edit 2 (added in
		// onPrepareOptionsMenu), then tell-a-friend 3 and about 4.
		menu.add(0, itemID_quiz, 0, R.string.quizMode).setIcon(android.R.drawable.ic_menu_help);

		menu.add(0, itemID_tellAFriend, 3, R.string.tellAFriend)
		.setIcon(android.R.drawable.ic_menu_send);

		// put "about" at the very end of the list
		menu.add(0, itemID_about, 4, R.string.about)
		.setIcon(android.R.drawable.ic_menu_info_details);
				
		return true;
	}
	
	/**
	 * Adds the "star" option only if we have stars to work with,
	 * and the "edit" option only if the current card is editable.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// remove starmode if no cards starred
		if (starredCards.isEmpty()) {
			menu.removeItem(itemID_starred);
			
		// if we have starred items, add the menu option if it wasn't already present
		} else if (menu.findItem(itemID_starred) == null) {
			// Added here rather than in onCreateOptionsMenu because it depends on whether any
			// cards are starred each time the menu opens.
			menu.add(0, itemID_starred, 1, R.string.starMode)
			.setIcon(android.R.drawable.star_big_off);
		}
				
		// only offer to edit the current card if the card supports it.
		if (current instanceof EditableCard) {	
			// Same add-once guard as the starred item, keyed on whether the current card is
			// editable.
			if (menu.findItem(itemID_edit) == null) {
				menu.add(0, itemID_edit, 2, R.string.edit).setIcon(android.R.drawable.ic_menu_edit);
			}		
		} else if (menu.findItem(itemID_edit) != null) {
			menu.removeItem(itemID_edit);
		}
		
		return true;
	}
	
	/**
	 * Handle our menu options selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case itemID_quiz:
			// toggle quizmode
			inQuizMode = !inQuizMode;
			
			// track this change in mode
			app.trackPageView("/Quiz/" + inQuizMode);

			// notify changes
			String quizModeState = getString(inQuizMode ? R.string.quizMode_on : R.string.quizMode_off);
			Toast.makeText(
					this,
					getString(R.string.quizMode) + " " + quizModeState,
					3).show();
			
			handled = true;
			break;

		case itemID_about:
			new AboutUsDialog(this).show();
			// track how many people hit the "about" button
			app.trackPageView("/About");
			handled = true;
			break;

		case itemID_starred:
			// toggle starred-only mode.
			setStarMode(!inStarMode);
			handled = true;
			break;
			
		case itemID_tellAFriend:
			tellAFriend();
			handled = true;
			break;
			
		case itemID_edit:
			app.trackEvent("Button", "Clicked", "OptionMenuEdit");
			
			startEditor();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/* Turn on or off star mode and provide notification. */
	protected void setStarMode(boolean enabled) {
		// Set before showNext below, so that call browses the starred list.
		FlipCardActivity.inStarMode = enabled;
		
		app.trackPageView("/Star/" + inStarMode);
		
		// notify changes
		String starModeState = getString(enabled ? R.string.starMode_on : R.string.starMode_off);
		Toast.makeText(
				this,
				getString(R.string.starMode) + " " + starModeState,
				3).show();	
		
		// if not on a starred card, advance one so we are
		if (inStarMode && !isCardStarred(current)) {
			// Enters the starred list at the next position, so the displayed card is always
			// starred while in star mode.
			showNext();
		}
	}

	protected void startEditor() {
		// hand the current card over to the editor activity through our app object, not intent extras
		app.currentCard = current;
		// Stored with the card so the editor knows which side was showing.
		app.cardIsReversed = cardIsReversed;
		
		// then, start the new Activity
		Intent i = new Intent(this, EditCardActivity.class);
		startActivity(i);
	}

	/**
	 * Let the user choose a mail/etc client and send a "tell a friend" message.
	 */
	protected void tellAFriend() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		// track who's clicking this button.
		app.trackPageView("/EmailFriend/");
		
		emailIntent.setType("text/plain");
		
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.tellAFriend_subject));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.tellAFriend_text));
		
		startActivity(Intent.createChooser(emailIntent, this.getString(R.string.tellAFriend)));
	}

	public boolean isInQuizMode() {
		return inQuizMode;
	}

	/** implementation for the star button (if enabled) */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// sync the checked status of this button with the starred list.
		this.setCardStarred(current, isChecked);
	}

	/**
	 * Wraps a SimpleOnGestureListener so that horizontal swipes move to the
	 * next or previous card.
	 */
	protected class TouchSwipeListener extends GestureDetector.SimpleOnGestureListener {		
		private final FlipCardActivity activity;
		
		private static final float SWIPE_MIN_DISTANCE = 50;
		private static final float SWIPE_MAX_GRADIENT = 1.0f;
		private static final float SWIPE_MIN_VELOCITY = 200;
		
		TouchSwipeListener(FlipCardActivity activity) {
			this.activity = activity;
		}
				
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2,
				float velocityX, float velocityY) {
			boolean result = false;
					
			// if it's a long movement with the minimum amount of "X" and not much drift "Y"...
			float distanceX = event2.getX() - event1.getX();
			float distanceY = event2.getY() - event1.getY();
			// Can be negative for leftward swipes, hence Math.abs in the test. With dx of 0 it
			// becomes infinite or NaN, and either the gradient or the zero-distance test then
			// rejects the swipe.
			float gradient = Math.abs(distanceY) / distanceX;
			float distance = (float) Math.sqrt(distanceX*distanceX + distanceY*distanceY);
			float velocity = (float) Math.sqrt(velocityX*velocityX + velocityY*velocityY);
								
			Log.d(TAG, "[SWIPE]: dx=" + distanceX + ", dy=" + distanceY
					+ ", grad=" + gradient + ", dist=" + distance + ", vel=" + velocity);

			// A swipe must be at most 45 degrees from horizontal, at least 50 px long and at least
			// 200 px/s fast. For example, dx=-120, dy=60 gives a gradient of 0.5 and a distance of
			// about 134, which counts as a swipe to the next card.
			if (Math.abs(gradient) > SWIPE_MAX_GRADIENT
					|| Math.abs(distance) < SWIPE_MIN_DISTANCE
					|| Math.abs(velocity) < SWIPE_MIN_VELOCITY) {
				result = false;
			} else {
					// same slide direction as the buttons use.
					if (distanceX < 0) {
						// dragged finger to the left (so content uncovers on RIGHT SIDE)
						app.trackEvent("Touch", "Swipe", "Next");
						activity.showNext();
					} else {
						// dragged finger to the right (so content uncovers on LEFT SIDE)
						app.trackEvent("Touch", "Swipe", "Previous");
						activity.showPrevious();
					}
				result = true;
			}
			
			return result;
		}					
	}
}
