/*
 * Drives the card editor end to end under Robolectric. Each test starts the main screen, opens
 * EditCardActivity with the intent from the Edit menu item, acts on the editor's views, and goes
 * back to the main screen to check what was saved. The helpers keep the activity lifecycle in
 * Android's order: the main screen is paused and stopped before the editor is built, then
 * restarted after it. They also run the main looper after every click so posted work finishes. The
 * players list, filled by the create listener that firstStart installs, shows which sound the main
 * screen loaded last.
 */
package com.mimera.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimera.onthego.OTGActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the editor does: from the main screen's Edit, in EditCardActivity, and back on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<OTGActivity> main;
    private ActivityController<EditCardActivity> editor;
    private EditCardActivity e;

    @Before
    public void setUp() {
        // firstStart resets the static state FlipCardActivity keeps across instances, so test
        // order does not matter, and it records every MediaPlayer made into players.
        MainScreenTest.firstStart(players);
        main = Robolectric.buildActivity(OTGActivity.class).setup();
    }

    /** The menu's Edit, with the main screen stopped behind the editor, as Android does it. */
    private void openEditor() {
        shadowOf(main.get()).clickMenuItem(FlipCardActivity.itemID_edit);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Stopping the main screen before building the editor matches the device's order, so the
        // main screen's stop and restart handlers run as they would on a device.
        main.pause().stop();
        editor = Robolectric.buildActivity(EditCardActivity.class, intent).setup();
        e = editor.get();
    }

    private void backToMain() {
        editor.pause().stop().destroy();
        // Restart and resume let the main screen reload what the editor saved; idle then runs the
        // work they posted.
        main.restart().resume();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 5 s for the download thread, running the main looper meanwhile. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms make the 5 s limit. On timeout it returns quietly, so callers assert
        // the condition again afterwards.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private void click(int id) {
        e.findViewById(id).performClick();
        idle();
    }

    private View card() {
        return e.cardHolder.getCurrentView();
    }

    private EditText text() {
        return (EditText) card().findViewById(R.id.content_text);
    }

    private String mainShows() {
        return ((TextView) main.get().cardHolder.getCurrentView().findViewById(R.id.content_text)).getText().toString();
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A microphone that gives 320 bytes of a rising ramp every 10 ms. */
    private File record() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // The sleep paces the writer thread at about one read per 10 ms. An interrupt
                    // makes the read return nothing, and the recorder's read > 0 check skips it.
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    return 0;
                }
                // Byte i of every read is i, so offset 325 of the data, which is byte 5 of the
                // second read, holds 5.
                for (int i = 0; i < 320; i++) data[offset + i] = (byte) i;
                return 320;
            }
        });
        click(R.id.edit_button_record);
        assertFalse(e.findViewById(R.id.edit_button_play).isEnabled());
        // 100 ms gives the writer thread time for several reads, enough for the three blocks the
        // WAV test requires.
        Thread.sleep(100);
        click(R.id.edit_button_record);
        assertTrue(e.findViewById(R.id.edit_button_play).isEnabled());
        return new File(e.recordedAudioUri.getPath());
    }

    private File dataFolder() {
        return new File(android.os.Environment.getExternalStorageDirectory(), "Android/data/com.mimera.onthego/files");
    }

    @Test
    public void renamedCardsAreSavedOnLeavingAndShownOnTheMainScreen() {
        openEditor();
        text().setText("Auto");
        // Both renames must reach the main screen, including the first one, which was made before
        // moving to another card.
        click(R.id.edit_button_next);
        assertEquals("Motorcycle", text().getText().toString());
        text().setText("Moto");
        click(R.id.edit_button_done);
        assertTrue(e.isFinishing());
        backToMain();
        assertEquals("Auto", mainShows());
        main.get().findViewById(R.id.main_button_next).performClick();
        assertEquals("Moto", mainShows());
    }

    @Test
    public void aRecordedWavBecomesTheCardsSoundAndPlays() throws Exception {
        openEditor();
        File take = record();
        assertTrue(take.getParentFile().equals(dataFolder()) && take.getName().endsWith(".wav"));
        byte[] wav = Files.readAllBytes(take.toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF size at offset 4 is the file length minus its first 8 bytes.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8));
        // Offset 24 holds the sample rate inside the fmt chunk.
        assertEquals(16000, header.getInt(24));
        assertEquals("data", new String(wav, 36, 4));
        // The data size at offset 40 covers everything after the 44-byte header.
        assertEquals(wav.length - 44, header.getInt(40));
        // The data must be whole 320-byte reads only, with at least three of them from the 100 ms
        // take.
        assertTrue(wav.length - 44 >= 320 * 3 && (wav.length - 44) % 320 == 0);
        // Offset 44 + 325 is byte 5 of the second read, which the ramp set to 5.
        assertEquals(5, wav[44 + 325]);

        click(R.id.edit_button_play);
        assertTrue(e.mp.isPlaying());
        MediaPlayer player = e.mp;
        // A second Play stops playback and drops the editor's player, leaving it out of the
        // started state.
        click(R.id.edit_button_play);
        assertNull(e.mp);
        assertFalse(shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);

        // A take still recording when the editor moves on goes to the card showing when it stops.
        click(R.id.edit_button_next);
        click(R.id.edit_button_record);
        click(R.id.edit_button_next);
        click(R.id.edit_button_record);
        // The take that moved with the card is now found at that card's audio path.
        File moved = new File(e.current.audio.getPath());
        assertTrue(moved.exists());
        click(R.id.edit_button_play);
        player = e.mp;
        click(R.id.edit_button_done);
        backToMain();
        // Leaving the editor must release its player, which ends in state END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // The main screen's newest player loads the first take, so that take stayed with the card
        // it was recorded on.
        assertEquals(DataSource.toDataSource(Uri.fromFile(take).toString()), shadowOf(players.get(players.size() - 1)).getDataSource());

        // Done while recording keeps the take.
        main.get().findViewById(R.id.main_button_next).performClick();
        openEditor();
        click(R.id.edit_button_record);
        click(R.id.edit_button_done);
        backToMain();
        // e still refers to the finished editor; its recordedAudioUri names the take that was
        // recording when Done was clicked.
        assertEquals(DataSource.toDataSource(e.recordedAudioUri.toString()), shadowOf(players.get(players.size() - 1)).getDataSource());
    }

    private void pick(String pageUrl, String pictureUrl) {
        // The loaded page decides whether the choice counts. The bridge call then stands in for
        // the gallery page's script choosing a picture.
        e.webView.loadUrl(pageUrl);
        ((FlashcardEditorBridge) shadowOf(e.webView).getJavascriptInterface("FlashcardEditor")).imageChosen(pictureUrl);
        idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureFromTheGalleryIsDownloadedAndShownAndOthersAreIgnored() throws Exception {
        openEditor();
        click(R.id.content_img);
        assertTrue(e.imageBrowser.isShowing());
        String gallery = e.getString(R.string.gallery_url);
        assertEquals(gallery, shadowOf(e.webView).getLastLoadedUrl());
        String picture = gallery.replace("index.html", "pictures/square_green.png");

        // A picture chosen while another site is loaded is ignored.
        pick("http://elsewhere.example/", picture);
        // A picture from outside the gallery is ignored even on the gallery page. Neither case may
        // write anything to the data folder.
        pick(gallery, "file:///sdcard/picture.png");
        assertFalse(dataFolder().exists() && dataFolder().list().length > 0);

        pick(gallery, picture);
        assertFalse(e.imageBrowser.isShowing());
        // The download runs off the main thread, so the test waits for the card's illustration
        // rather than idling once.
        waitFor(() -> e.current.illustration != null);
        assertNotNull(e.current.illustration);
        // The saved file must match the stub gallery's picture byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/gallery/pictures/square_green.png").toPath()),
                Files.readAllBytes(new File(e.current.illustration.getPath()).toPath()));

        // A failed download closes the progress dialog and says so.
        pick(gallery, gallery.replace("index.html", "pictures/missing.png"));
        // Take hold of the progress dialog for the failing download before it closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
        assertEquals(e.getString(R.string.error_couldnt_save_picture), ShadowToast.getTextOfLatestToast());

        click(R.id.edit_button_done);
        backToMain();
        ImageView img = (ImageView) main.get().cardHolder.getCurrentView().findViewById(R.id.content_img);
        Bitmap shown = ((BitmapDrawable) img.getDrawable()).getBitmap();
        // The pixel at (24, 24) must have the stub picture's colour, which shows the main screen
        // loaded the downloaded file.
        assertEquals(0xFF009600, shown.getPixel(24, 24));

        // A saved picture that is gone gives way to the built-in one.
        new File(e.current.illustration.getPath()).delete();
        main.get().findViewById(R.id.main_button_next).performClick();
        main.get().findViewById(R.id.main_button_previous).performClick();
        img = (ImageView) main.get().cardHolder.getCurrentView().findViewById(R.id.content_img);
        assertNotNull(img.getDrawable());
        assertEquals("Car", mainShows());

    }

    @Test
    public void clearReturnsTheCardToItsDefaultsAndDeletesItsFiles() throws Exception {
        openEditor();
        text().setText("Auto");
        // The first take is saved with the card by Done.
        File savedTake = record();
        click(R.id.edit_button_done);
        backToMain();

        openEditor();
        assertEquals("Auto", text().getText().toString());
        // The second take is made in this editor session and is not yet saved.
        File newTake = record();
        click(R.id.edit_button_clear);
        // Clear asks first, and confirm presses the dialog's positive button.
        confirm();
        assertEquals("Card cleared", ShadowToast.getTextOfLatestToast());
        assertEquals("Car", text().getText().toString());
        assertFalse(savedTake.exists());
        // Clearing deletes both the saved take and the unsaved one.
        assertFalse(newTake.exists());
        click(R.id.edit_button_done);
        backToMain();
        assertEquals("Car", mainShows());
        // With no take left, the main screen goes back to the card's built-in raw sound.
        assertEquals(DataSource.toDataSource("android.resource://com.mimera.onthego/" + R.raw.otg_car),
                shadowOf(players.get(players.size() - 1)).getDataSource());
    }

    /**
     * Sends down, a halfway move and up on the picture over 80 ms, a horizontal drag the card
     * reads as a fling. A negative dx goes forward.
     */
    private void swipe(float dx) {
        View img = card().findViewById(R.id.content_img);
        img.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 100, 0));
        img.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 150 + dx / 2, 100, 0));
        img.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 150 + dx, 100, 0));
        idle();
    }

    @Test
    public void editorMovesBetweenCardsRefusesToFlipASingleSidedCardAndCloses() {
        openEditor();
        click(R.id.edit_button_previous);
        assertEquals("Bicycle", text().getText().toString());
        click(R.id.edit_button_next);
        assertEquals("Car", text().getText().toString());
        swipe(-120);
        assertEquals("Motorcycle", text().getText().toString());
        swipe(120);
        assertEquals("Car", text().getText().toString());
        click(R.id.edit_button_done);
        assertTrue(e.isFinishing());
        backToMain();

        // The main screen hands over a card shown on its reverse side; this one has no other side.
        FlipCardActivity.cardIsReversed = true;
        openEditor();
        // Flipping a single-sided card in the editor gives a toast and keeps the same card
        // showing.
        click(R.id.flip_button);
        assertEquals(e.getString(R.string.error_reverse_uneditable), ShadowToast.getTextOfLatestToast());
        assertEquals("Car", text().getText().toString());
    }
}
