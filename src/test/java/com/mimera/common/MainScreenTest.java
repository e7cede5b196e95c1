/*
 * Tests the main flash-card screen under Robolectric by starting OTGActivity as the launcher would
 * and driving its buttons, swipes, menu items and keys. The helpers read the card shown in the
 * view switcher and click. They then advance the main looper by a chosen time so delayed work such
 * as autoplay can be timed. They reach the options menu through the window's panel state.
 * firstStart, which EditorTest also uses, resets FlipCardActivity's static fields and fakes every
 * MediaPlayer as a 500 ms sound while collecting each one. Other tests call Flip3dAnimation's
 * matrix, the star list and analytics logging directly.
 */
package com.mimera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mimera.onthego.OTGActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** What the main screen does, through OTGActivity as the manifest starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<OTGActivity> controller;
    private OTGActivity a;

    /** A first start: the activity's static state as a new process has it; every sound plays. */
    static void firstStart(List<MediaPlayer> players) {
        // These fields are static and outlive an activity instance, so each test puts them back to
        // a first start's values.
        FlipCardActivity.startingCardOrdinal = 0;
        FlipCardActivity.inQuizMode = false;
        FlipCardActivity.inStarMode = false;
        FlipCardActivity.cardIsReversed = false;
        // Every data source reports a 500 ms length and no preparation delay, so players can start
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // The listener sees every player the app creates, in order, so the last entry is the
        // newest sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Before
    public void setUp() {
        firstStart(players);
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(OTGActivity.class).setup();
        a = controller.get();
    }

    private static void idle(long ms) {
        // idleFor moves the paused looper's clock forward, so only work due within ms runs.
        // idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View card() {
        return a.cardHolder.getCurrentView();
    }

    private String shown() {
        return ((TextView) card().findViewById(R.id.content_text)).getText().toString();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    /**
     * Clicks the button the given number of times and collects the names shown; the size of the
     * set says how many different cards were reached.
     */
    private Set<String> visits(int id, int times) {
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < times; i++) {
            click(id);
            seen.add(shown());
        }
        return seen;
    }

    /** The options menu as the Settings button opens it. */
    private Menu menu() {
        click(R.id.main_button_settings);
        // The window's options panel state holds the menu that the Settings click built. It is
        // read by reflection, and the menu is closed before it is returned.
        Object panel = ReflectionHelpers.callInstanceMethod(a.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        a.closeOptionsMenu();
        return ReflectionHelpers.getField(panel, "menu");
    }

    private void swipe(float dx, float dy) {
        View img = card().findViewById(R.id.content_img);
        long t = 1000;
        img.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 100, 0));
        // A drag of dx by dy over 80 ms, with the move event at the halfway point.
        img.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 150 + dx / 2, 100 + dy / 2, 0));
        img.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 150 + dx, 100 + dy, 0));
        idle(0);
    }

    @Test
    public void startsOnCarPlaysEachCardAfter650msAndKeepsTheCardOverARestart() {
        assertEquals("Car", shown());
        assertNotNull(((ImageView) card().findViewById(R.id.content_img)).getDrawable());
        // Autoplay comes 650 ms after the first card appears.
        idle(650);
        assertTrue(lastPlayer().isPlaying());

        a.findViewById(R.id.main_button_next).performClick();
        MediaPlayer sound = lastPlayer();
        // 649 ms is one short of the delay, so the sound must still be silent; the next
        // millisecond starts it.
        idle(649);
        assertFalse(sound.isPlaying());
        idle(1);
        assertTrue(sound.isPlaying());
        // Stopping and restarting the same instance keeps Motorcycle rather than going back to the
        // first card.
        controller.pause().stop().start().resume();
        assertEquals("Motorcycle", shown());
    }

    @Test
    public void nextAndPreviousWalkTheTypesInOrderAndWrap() {
        click(R.id.main_button_previous);
        assertEquals("Bicycle", shown());
        click(R.id.main_button_next);
        assertEquals("Car", shown());
        // A full lap: every type after Car, then Bicycle and Car again, so Next wraps from the
        // last type to the first.
        String[] order = {"Motorcycle", "School Bus", "Bus", "Airplane", "Helicopter", "Space Shuttle",
                "Train", "Tram", "Monorail", "Boat", "Sailboat", "Tractor", "Forklift", "Bulldozer",
                "Dump Truck", "Excavator", "Police Car", "Ambulance", "Fire Engine", "Tow Truck", "Van",
                "Hot Air Balloon", "Bicycle", "Car"};
        for (String name : order) {
            click(R.id.main_button_next);
            assertEquals(name, shown());
        }
        // After 25 moves the switcher still holds only two children, so old card views do not pile
        // up.
        assertEquals(2, a.cardHolder.getChildCount());
    }

    @Test
    public void swipesOnThePictureBrowseAndShortOrSteepDragsDoNot() {
        swipe(-120, 10);
        assertEquals("Motorcycle", shown());
        swipe(120, -10);
        assertEquals("Car", shown());
        // A 30 px drag is too short to count.
        swipe(-30, 0);
        // A drag of 80 px across and 120 px down is too steep to count.
        swipe(-80, 120);
        assertEquals("Car", shown());
    }

    @Test
    public void swipeThresholdsAreDistanceGradientAndSpeed() {
        // onFling is called directly on a new listener, so each threshold is tested without touch
        // timing. All flings start at (200, 200).
        FlipCardActivity.TouchSwipeListener swipes = a.new TouchSwipeListener(a);
        MotionEvent from = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0);
        // 40 px across is too short, even at 900 px/s.
        assertFalse(swipes.onFling(from, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160, 210, 0), 900, 0));
        // 100 px across with 110 px down is steeper than 45 degrees.
        assertFalse(swipes.onFling(from, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 90, 0), 900, 0));
        // 100 px across and flat, but 150 px/s is too slow.
        assertFalse(swipes.onFling(from, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0), 150, 0));
        // A purely vertical fling does not count.
        assertFalse(swipes.onFling(from, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 300, 0), 900, 0));
        assertEquals("Car", shown());
        // 45 degrees is still a swipe
        assertTrue(swipes.onFling(from, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 140, 260, 0), 0, 200));
        // A fling to the left goes forward, to Motorcycle.
        assertEquals("Motorcycle", shown());
    }

    @Test
    public void randomShowsRandomCards() {
        assertTrue(visits(R.id.main_button_random, 20).size() > 3);
        // Random uses its own in-animation.
        assertTrue(a.cardHolder.getInAnimation() == a.randInAnim);
    }

    @Test
    public void threeTapsPlayTheSoundAndTheFourthMovesOn() {
        View img = card().findViewById(R.id.content_img);
        MediaPlayer sound = lastPlayer();
        // Each of the first three taps replays Car's sound without moving to another card.
        for (int tap = 1; tap <= 3; tap++) {
            img.performClick();
            assertTrue(sound.isPlaying());
            assertEquals("Car", shown());
        }
        img.performClick();
        assertEquals("Motorcycle", shown());
    }

    @Test
    public void starsSurviveARestartAndStarModeKeepsToThem() {
        assertNull(menu().findItem(FlipCardActivity.itemID_starred));
        click(R.id.main_button_next);
        click(R.id.main_button_next);
        card().findViewById(R.id.star_button).performClick();
        click(R.id.main_button_previous);
        click(R.id.main_button_previous);
        card().findViewById(R.id.star_button).performClick();
        // Destroying the activity and starting a new one means the stars must be read back by the
        // new instance.
        controller.pause().stop().destroy();

        start();
        // The ordinals are kept in the order starred: School Bus (2) first, then Car (0).
        assertEquals(List.of(2, 0), a.starredCards);
        assertTrue(((android.widget.Checkable) card().findViewById(R.id.star_button)).isChecked());
        // The star-mode item appears only once something is starred; before that the lookup gave
        // null.
        assertTrue(shadowOf(a).clickMenuItem(FlipCardActivity.itemID_starred));
        assertTrue(a.inStarMode);
        Set<String> starred = Set.of("Car", "School Bus");
        // Next and Previous cycle only through the two starred cards, whatever the number of
        // clicks.
        assertEquals(starred, visits(R.id.main_button_next, 4));
        assertEquals(starred, visits(R.id.main_button_previous, 4));
        assertTrue(starred.containsAll(visits(R.id.main_button_random, 6)));

        while (!shown().equals("Car")) click(R.id.main_button_next);
        // Unstarring Car leaves School Bus starred, and star mode stays on.
        card().findViewById(R.id.star_button).performClick();
        assertTrue(a.inStarMode);
        click(R.id.main_button_next);
        assertEquals("School Bus", shown());
        card().findViewById(R.id.star_button).performClick();
        // Unstarring the last starred card turns star mode off with a toast, and the menu item
        // goes away.
        assertFalse(a.inStarMode);
        assertEquals("Starred cards only off", ShadowToast.getTextOfLatestToast());
        assertNull(menu().findItem(FlipCardActivity.itemID_starred));

        // Star three, stop on the last in star mode, unstar two outside it, go back in: Previous stays in range.
        for (int i = 0; i < 3; i++) {
            card().findViewById(R.id.star_button).performClick();
            if (i < 2) click(R.id.main_button_next);
        }
        shadowOf(a).clickMenuItem(FlipCardActivity.itemID_starred);
        while (a.positionInStarredCards != 2) click(R.id.main_button_next);
        shadowOf(a).clickMenuItem(FlipCardActivity.itemID_starred);
        // Outside star mode, unstar the current card and the one before it. Only School Bus stays
        // starred, so a kept position of 2 would be past the end of a one-entry list.
        for (int i = 0; i < 2; i++) {
            card().findViewById(R.id.star_button).performClick();
            click(R.id.main_button_previous);
        }
        shadowOf(a).clickMenuItem(FlipCardActivity.itemID_starred);
        click(R.id.main_button_previous);
        assertEquals("School Bus", shown());
    }

    @Test
    public void starListStaysFreeOfDuplicatesAndUnstarsByValue() {
        Card bus = a.current.fromOrdinal(2);
        // The helper can star a card other than the current one.
        a.setCardStarred(bus, true);
        a.setCardStarred(a.current, true);
        // Starring the same card twice still leaves one entry for it.
        a.setCardStarred(a.current, true);
        assertEquals(List.of(2, 0), a.starredCards);
        // Removing Car's ordinal 0 by value leaves [2]; removing index 0 would have dropped 2
        // instead.
        a.setCardStarred(a.current, false);
        assertEquals(List.of(2), a.starredCards);
        // Unstarring a card that is not in the list changes nothing.
        a.setCardStarred(a.current, false);
        assertEquals(List.of(2), a.starredCards);
    }

    @Test
    public void quizModeTogglesFromTheMenuAndSilencesAutoplay() {
        assertTrue(shadowOf(a).clickMenuItem(FlipCardActivity.itemID_quiz));
        assertEquals("Quiz mode on", ShadowToast.getTextOfLatestToast());
        click(R.id.main_button_next);
        // Well past the 650 ms autoplay delay, the new card is still silent in quiz mode.
        idle(2000);
        assertFalse(lastPlayer().isPlaying());
        shadowOf(a).clickMenuItem(FlipCardActivity.itemID_quiz);
        assertEquals("Quiz mode off", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isInQuizMode());
    }

    @Test
    public void aboutShowsTitleAndTextClosesAndOffersMoreApps() {
        shadowOf(a).clickMenuItem(FlipCardActivity.itemID_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutUsDialog);
        assertEquals(a.getString(R.string.about_title), shadowOf(about).getTitle().toString());
        // The about text is the first child of the close button's parent.
        ViewGroup box = (ViewGroup) about.findViewById(R.id.about_button_close).getParent();
        assertEquals(a.getString(R.string.about_text), ((TextView) box.getChildAt(0)).getText().toString());
        about.findViewById(R.id.about_button_moreApps).performClick();
        // The dialog's context starts the intent, and the application's shadow records it.
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        about.findViewById(R.id.about_button_close).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void tellAFriendStartsASendChooser() {
        shadowOf(a).clickMenuItem(FlipCardActivity.itemID_tellAFriend);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The SEND intent sits inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(a.getString(R.string.tellAFriend_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(a.getString(R.string.tellAFriend_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backAndCallStayWithAToastSearchIsSwallowedSettingsOpensTheMenu() {
        for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_CALL}) {
            ShadowToast.reset();
            // Down then up, as a real key press. Neither Back nor Call ends the activity, and both
            // show the exit hint.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            assertFalse(a.isFinishing());
            assertEquals(a.getString(R.string.toExit), ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        // Search is consumed without a toast.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
        assertNull(ShadowToast.getLatestToast());

        Menu menu = menu();
        for (int item : new int[] {FlipCardActivity.itemID_quiz, FlipCardActivity.itemID_tellAFriend,
                FlipCardActivity.itemID_about, FlipCardActivity.itemID_edit}) {
            assertNotNull(menu.findItem(item));
        }
    }

    @Test
    public void editAsksFirstButTheMenuOpensTheEditorAtOnce() {
        click(R.id.main_button_next);
        // The Edit button shows a dialog first and starts nothing until it is confirmed.
        click(R.id.main_button_edit);
        assertNull(shadowOf(a).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(EditCardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The current card reaches the editor through the app object, as the same instance.
        assertTrue(a.app.currentCard == a.current);

        // The menu item skips the confirmation dialog.
        shadowOf(a).clickMenuItem(FlipCardActivity.itemID_edit);
        assertEquals(EditCardActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** A double-sided card of another flip-card app: both faces carry the flip button. */
    static class TwoSidedCard extends CardSide implements DoubleSidedCard {
        /**
         * Which face this instance shows. reverse builds the other face, and every move lands on a
         * new front.
         */
        final boolean back;

        TwoSidedCard(FlipCardActivity activity, boolean back) {
            super(activity, (ViewGroup) activity.getLayoutInflater().inflate(R.layout.content_reverse, null));
            this.back = back;
            ((TextView) layout.findViewById(R.id.content_text)).setText(back ? "Back" : "Front");
            // The activity handles flip clicks itself, so the test reaches its real flip code.
            layout.findViewById(R.id.flip_button).setOnClickListener(activity);
        }

        public Card reverse() { return new TwoSidedCard(activity, !back); }
        public Card next() { return new TwoSidedCard(activity, false); }
        public Card previous() { return next(); }
        public Card random() { return next(); }
        public Card fromOrdinal(int o) { return next(); }
        public int getOrdinal() { return 0; }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDoubleSidedCardFlipsIn3dAndMovingOnReturnsToTheFront() {
        // Car has one side, so showReverse logs a message and keeps showing it.
        a.showReverse();
        assertEquals("Car", shown());
        assertTrue(ShadowLog.getLogsForTag(a.TAG).stream().anyMatch(l -> l.msg.startsWith("Asked to reverse a single sided card")));

        a.transition(new TwoSidedCard(a, false));
        card().findViewById(R.id.flip_button).performClick();
        assertEquals("Back", shown());
        // Going to the back uses the "previous" pair of flip animations.
        assertTrue(a.cardHolder.getInAnimation() == a.flip3dPrevInAnim);
        assertTrue(a.cardHolder.getOutAnimation() == a.flip3dPrevOutAnim);
        card().findViewById(R.id.flip_button).performClick();
        assertEquals("Front", shown());
        card().findViewById(R.id.flip_button).performClick();
        // Flip to the back, then Next: the next card starts on its front and cardIsReversed is
        // cleared.
        click(R.id.main_button_next);
        assertEquals("Front", shown());
        assertFalse(FlipCardActivity.cardIsReversed);

        // The outgoing face ends edge-on, the incoming one starts edge-on and ends flat.
        float[] edge = turned(new Flip3dAnimation(100, 100, true, true), 1f);
        assertEquals(100, edge[0], 0.5);
        // The incoming half in the other direction ends flat at 0 degrees, so the point stays at
        // 150.
        assertEquals(150, turned(new Flip3dAnimation(100, 100, false, false), 1f)[0], 0.01);
        // That same half starts at 90 degrees, edge-on, so the point sits on the centre.
        assertEquals(100, turned(new Flip3dAnimation(100, 100, false, false), 0f)[0], 0.5);
    }

    /** Where the point 50 px right of the centre lands at the given point of the animation. */
    private static float[] turned(Flip3dAnimation anim, float time) {
        // The sizes passed here do not matter to the matrix, which uses only the centre given to
        // the constructor.
        anim.initialize(200, 200, 200, 200);
        Transformation t = new Transformation();
        anim.applyTransformation(time, t);
        Matrix m = t.getMatrix();
        float[] point = {150, 100};
        m.mapPoints(point);
        return point;
    }

    @Test
    public void analyticsGoesToTheTrackerOnlyWhileOnlineAndStopsOnceItThrows() {
        String tag = "GoogleAnalyticsTracker";
        // Starting the screen logs the main page view under the tracker's log tag.
        assertTrue(ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.endsWith("page /Main")));
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With the network disconnected, a click logs nothing to the tracker.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        ShadowLog.clear();
        click(R.id.main_button_next);
        assertTrue(ShadowLog.getLogsForTag(tag).isEmpty());

        shadowOf(cm).setActiveNetworkInfo(online);
        click(R.id.main_button_next);
        // Back online, a Next click is logged with label Next and value 1.
        assertTrue(ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.endsWith("event Button/Clicked/Next/1")));

        // This tracker throws on every event, and the click must not crash. Afterwards even the
        // real tracker gets nothing, page views included.
        a.app.tracker = new GoogleAnalyticsTracker() {
            @Override
            public void trackEvent(String category, String action, String label, int value) {
                throw new IllegalStateException("tracker failed");
            }
        };
        click(R.id.main_button_next);
        a.app.tracker = GoogleAnalyticsTracker.getInstance();
        ShadowLog.clear();
        click(R.id.main_button_next);
        a.app.trackPageView("/Main");
        assertTrue(ShadowLog.getLogsForTag(tag).isEmpty());
    }
}
