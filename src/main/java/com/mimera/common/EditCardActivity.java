/*
 * Edits the card the application marks as current. It records or plays audio for that card,
 * downloads an illustration picked from a web gallery, resets the card to its defaults, and moves
 * to the neighbouring or reverse card. Each card is shown through the EditableCardUI held in
 * current. Every move goes through transition(), which disposes the outgoing UI, swaps views in
 * the ViewAnimator and clears a finished take. Record and Play share buttons whose enabled states
 * keep the two from running together. Gallery pages call back through a JavaScript bridge, and the
 * picture is downloaded on a worker thread and handed back to the UI thread.
 */
package com.mimera.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.widget.ViewAnimator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Serves as its own click listener for the editor buttons, as a touch listener that feeds the
 * gesture detector, and as the object exposed to gallery page scripts.
 */
public class EditCardActivity extends Activity implements View.OnClickListener,
        FlashcardEditorBridge, View.OnTouchListener
{
    protected FlipCardApplication app;

    // Temporary recorded audio
    protected Uri recordedAudioUri;
    /**
     * File-system path of recordedAudioUri, handed to the recorder as its output file.
     */
    protected String tempAudioFile;
    protected static final boolean TRANSITION_TO_FRONT_FACE = false;

    protected EditableCardUI current;
    /**
     * Static, so the flag outlives a single activity instance; onCreate copies it from the
     * application and showReverse flips it.
     */
    protected static boolean cardIsReversed = false;

    protected static final int ILLUSTRATION = 0;
    protected static final int WEBVIEW = 1;
    protected static final int PICTURE_CHOSEN = 2;
    protected static final int ACTIVITY_RECORD_SOUND = 1;

    /**
     * Player behind the Play button; playAudio creates a new one for each play, and
     * stopPlayingAudio releases it and sets it to null.
     */
    protected MediaPlayer mp;
    protected RawAudioRecorder recorder;

    protected GestureDetector gestureDetector;
    protected TouchSwipeListener touchSwipeListener;

    protected ViewAnimator cardHolder;
    protected WebView webView;
    protected AlertDialog imageBrowser;
    protected Animation prevInAnim;
    protected Animation prevOutAnim;
    protected Animation nextInAnim;
    protected Animation nextOutAnim;
    protected Animation randInAnim;
    protected Animation randOutAnim;
    protected Animation fadeIn;
    protected Animation fadeOut;

    protected Animation flip3dNextInAnim;
    protected Animation flip3dNextOutAnim;
    protected Animation flip3dPrevInAnim;
    protected Animation flip3dPrevOutAnim;

    /**
     * True only between a successful recorder start and stopRecordingAudio; transition() reads it
     * to decide whether to keep the take.
     */
    protected boolean recordingNow = false;
    protected boolean playingNow = false;

    protected final String TAG = getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);
        app = (FlipCardApplication) getApplication();

        // The editor works only on an EditableCard; any other current card closes the activity at
        // once.
        if (!(app.currentCard instanceof EditableCard))
        {
            Log.e(TAG, "Current card is not editable");
            finish();
        } else
        {
            // Fullscreen, no title bar, volume keys control music stream
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // The window feature request above must come before setContentView, because Android
            // rejects feature requests once content has been added.
            setContentView(R.layout.editing_screen);
            // The UI opens on the side the application recorded, and the static flag is synced to
            // it so the first flip toggles from the correct side.
            current = new EditableCardUI(this, (EditableCard) app.currentCard, app.cardIsReversed);
            cardIsReversed = app.cardIsReversed;

            // Instantiate our recorder
            recorder = new RawAudioRecorder();

            // The listener calls back into this activity's showNext or showPrevious when it sees a
            // horizontal fling.
            gestureDetector = new GestureDetector(this, new TouchSwipeListener(this));
            cardHolder = (ViewAnimator) findViewById(R.id.edit_main_switcher);
            webView = new WebView(this);
            if (webView != null)
            {
                setupWebView(webView);
            }

            findViewById(R.id.edit_button_record).setOnClickListener(this);
            findViewById(R.id.edit_button_play).setOnClickListener(this);
            findViewById(R.id.edit_button_clear).setOnClickListener(this);
            findViewById(R.id.edit_button_done).setOnClickListener(this);
            findViewById(R.id.edit_button_previous).setOnClickListener(this);
            findViewById(R.id.edit_button_next).setOnClickListener(this);

            initAnims();
            // Shows the first card through the same path as later moves, so the ViewAnimator
            // receives its first child here.
            transition(current);

            app.trackPageView("/Editor");
        }
    }

    protected void initAnims()
    {
        prevInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left);
        prevOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_right);
        nextInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right);
        nextOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_left);
        randInAnim = AnimationUtils.loadAnimation(this, R.anim.scale_and_rotate_in);
        randOutAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

        // Half the display size gives the screen centre, which is passed to every Flip3dAnimation;
        // showReverse picks one in/out pair of these four according to direction.
        int centerX = getWindowManager().getDefaultDisplay().getWidth() / 2;
        int centerY = getWindowManager().getDefaultDisplay().getHeight() / 2;

        flip3dNextOutAnim = new Flip3dAnimation(centerX, centerY, true, true);
        flip3dNextInAnim = new Flip3dAnimation(centerX, centerY, true, false);
        flip3dPrevOutAnim = new Flip3dAnimation(centerX, centerY, false, true);
        flip3dPrevInAnim = new Flip3dAnimation(centerX, centerY, false, false);
    }

    public void showReverse()
    {
        // reverse() yields null when the card has no editable other side, and the toast then
        // explains why nothing flips.
        EditableCardUI reverseSide = current.reverse();

        if (reverseSide == null)
        {
            Log.d(TAG, "Asked to reverse a single sided or non-editable card: " + current.toString());
            Toast.makeText(getApplication().getApplicationContext(), R.string.error_reverse_uneditable, 3).show();
        } else
        {
            Log.d(TAG, "Reversing card " + current.toString());

            // The flag is toggled before the animations are chosen: moving onto the reverse side
            // uses the prev pair, and coming back uses the next pair.
            cardIsReversed = !cardIsReversed;
            if (cardIsReversed)
            {
                cardHolder.setInAnimation(flip3dPrevInAnim);
                cardHolder.setOutAnimation(flip3dPrevOutAnim);
            } else
            {
                cardHolder.setInAnimation(flip3dNextInAnim);
                cardHolder.setOutAnimation(flip3dNextOutAnim);
            }

            transition(reverseSide);
        }
    }

    public void showPrevious()
    {
        // Animations must be set before transition(), because the showNext() call inside it starts
        // them immediately.
        cardHolder.setInAnimation(prevInAnim);
        cardHolder.setOutAnimation(prevOutAnim);
        transition(current.previous());
    }

    public void showNext()
    {
        cardHolder.setInAnimation(nextInAnim);
        cardHolder.setOutAnimation(nextOutAnim);
        transition(current.next());
    }

    /**
     * Disposes the outgoing UI and keeps the ViewAnimator at two children at most: the oldest
     * child is removed, the new view is added, and showNext animates to it. For example, with
     * children A and B and B showing, moving to C removes A, adds C and shows C.
     */
    public void transition(EditableCardUI card)
    {
        Log.d(TAG, "Transition to " + card);

        if (current != null)
        {
            current.onDispose();
            if (cardHolder.getChildCount() > 1) cardHolder.removeViewAt(0);
        }

        current = card;
        cardHolder.addView(current.getView());
        cardHolder.showNext();

        // playAudio prefers recordedAudioUri. Clearing it makes Play use the new card's own audio,
        // and it keeps deleteOldAudio from removing a take saved to the previous card. A take still
        // recording is kept, and becomes the audio of the card showing when it stops.
        if (!recordingNow) recordedAudioUri = null;
    }

    @Override
    public void onDestroy()
    {
        // A running take is stopped first, so its file is finished and attached to the current
        // card before the recorder is released.
        if (recordingNow)
        {
            stopRecordingAudio();
        }

        if (playingNow)
        {
            stopPlayingAudio();
        }

        if (recorder != null)
        {
            recorder.release();
        }

        // Dismisses the gallery dialog so that its window does not outlive the activity.
        if (imageBrowser != null)
        {
            imageBrowser.dismiss();
        }

        super.onDestroy();
    }

    // GestureDetector
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Touches that no view consumes reach the activity here and go to the same swipe detector
        // as onTouch.
        return gestureDetector.onTouchEvent(ev);
    }

    public boolean onTouch(View v, MotionEvent ev)
    {
        return gestureDetector.onTouchEvent(ev);
    }

    // View.OnClickListener
    public void onClick(View view)
    {
        // Buttons are told apart by view id, and each branch records an analytics event before it
        // acts.
        final int ID = view.getId();
        Log.d(TAG, "Clicked Vew ID = " + ID);

        if (ID == R.id.edit_button_record)
        {
            app.trackEvent("Editor", "ButtonClicked", "Record");
            // Record toggles: a second press ends the take.
            if (recordingNow)
            {
                stopRecordingAudio();
            } else
            {
                recordAudio();
            }
        } else if (ID == R.id.edit_button_play)
        {
            app.trackEvent("Editor", "ButtonClicked", "Play");
            if (playingNow)
            {
                stopPlayingAudio();
            } else
            {
                playAudio();
            }
        } else if (ID == R.id.edit_button_previous)
        {
            app.trackEvent("Editor", "ButtonClicked", "Previous");
            showPrevious();
        } else if (ID == R.id.edit_button_next)
        {
            app.trackEvent("Editor", "ButtonClicked", "Next");
            showNext();
        } else if (ID == R.id.flip_button)
        {
            app.trackEvent("Editor", "ButtonClicked", "Flip");
            showReverse();
        } else if (ID == R.id.edit_button_done)
        {
            app.trackEvent("Editor", "ButtonClicked", "Done");
            // The card is disposed here because finish() does not go through transition(). A take
            // still recording is stopped first, so that it is saved with the card.
            stopRecordingAudio();
            if (current != null) current.onDispose();
            finish();
        } else if (ID == R.id.edit_button_clear)
        {
            app.trackEvent("Editor", "ButtonClicked", "Clear");
            // Clearing asks for confirmation first; only Yes resets the card.
            new AlertDialog.Builder(this).setMessage(R.string.confirmation_clear_changes).setCancelable(true).setPositiveButton(R.string.confirmation_yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    app.trackPageView("/Editor/ClearChanges");
                    // resetToDefaults changes the card's data, and a copy of the UI is then faded
                    // in as a new view while transition() disposes the old one.
                    current.resetToDefaults();
                    cardHolder.setInAnimation(fadeIn);
                    cardHolder.setOutAnimation(fadeOut);
                    transition(current.copy());
                    Toast.makeText(getApplication().getApplicationContext(), R.string.msg_changes_cleared, 3).show();
                }
            }).setNegativeButton(R.string.confirmation_no, null).show();
        } else if (ID == R.id.content_img)
        {
            app.trackPageView("/Editor/ImageGallery");
            imageBrowser.show();
        }
    }

    // Audio recording and stop

    void recordAudio()
    {
        // Deletes the take from an earlier recording on this same card; transition() clears the
        // field, so takes already saved to other cards are left alone.
        deleteOldAudio();

        try
        {
            // Each take goes to a newly created file, so an earlier audio file is not written over
            // in place.
            recordedAudioUri = getNewSDCardFile("audio", ".wav");
            tempAudioFile = recordedAudioUri.getPath();
            Log.d(TAG, "New audio URI: " + recordedAudioUri + ", absPath: " + tempAudioFile);

        } catch (Exception e)
        {
            Log.e(TAG, "Couldn't get temp file for new audio recording");
            Toast.makeText(this, R.string.error_couldnt_record_audio, 5).show();
            e.printStackTrace();
            // On failure nothing has started and recordingNow stays false.
            return;
        }

        // Default audio source, output format and encoder
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        // The recorder is configured before prepare(), and start() runs only after prepare() has
        // succeeded.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        recorder.setOutputFile(tempAudioFile);

        try
        {
            recorder.prepare();
        } catch (Exception e)
        {
            Log.e(TAG, "MediaRecorder could not be prepared.");
            Toast.makeText(this, R.string.error_couldnt_start_audio_recording, 5).show();
            // When prepare fails, the take does not start and the buttons keep their state.
            return;
        }

        recorder.start();   // Recording is now started
        recordingNow = true;

        // Play and Clear stay disabled for the whole take, so the card is neither played nor reset
        // while its file is being written.
        findViewById(R.id.edit_button_record).setBackgroundResource(R.drawable.btn_record_stop);
        findViewById(R.id.edit_button_play).setEnabled(false);

        findViewById(R.id.edit_button_clear).setEnabled(false);

        app.trackPageView("/Editor/Record/start");

        Toast.makeText(this, R.string.msg_recording_started, 3).show();
    }

    void stopRecordingAudio()
    {
        // Does nothing when no take is running, which lets the Done button call it without
        // checking first.
        if (recordingNow)
        {
            recorder.stop();
            recorder.reset(); // You can reuse the object by going back to setAudioSource() step
            recordingNow = false;

            findViewById(R.id.edit_button_record).setBackgroundResource(R.drawable.btn_record);
            findViewById(R.id.edit_button_play).setEnabled(true);

            findViewById(R.id.edit_button_clear).setEnabled(true);

            // The finished take becomes the audio of whichever card is showing now, which can
            // differ from the card shown when recording began.
            current.setAudio(recordedAudioUri);

            Toast.makeText(this, R.string.msg_recording_stopped, 3).show();
            app.trackPageView("/Editor/Record/stop");
        }
    }

    void playAudio()
    {
        // A take recorded on this card is preferred; otherwise the card's own audio plays.
        final Uri uri = recordedAudioUri != null ? recordedAudioUri : current.getAudio();

        // MediaPlayer.create returns null when the URI cannot be opened, which leads to the error
        // toast below.
        mp = MediaPlayer.create(this, uri);
        if (mp != null)
        {
            findViewById(R.id.edit_button_play).setBackgroundResource(R.drawable.btn_play_stop);
            findViewById(R.id.edit_button_record).setEnabled(false);

            findViewById(R.id.edit_button_clear).setEnabled(false);

            // When playback ends by itself, the same cleanup as a Stop press runs and restores the
            // buttons.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                public void onCompletion(MediaPlayer mediaPlayer)
                {
                    stopPlayingAudio();
                }
            });

            playingNow = true;
            mp.start();

            app.trackPageView("/Editor/Play/start");
        } else
        {
            Toast.makeText(this, R.string.error_couldnt_play_audio, 3).show();
        }
    }


    void stopPlayingAudio()
    {
        // Stops, resets and releases the player, then drops it; playAudio always builds a fresh
        // one.
        mp.stop();
        mp.reset();
        mp.release();
        mp = null;

        findViewById(R.id.edit_button_play).setBackgroundResource(R.drawable.btn_play);
        findViewById(R.id.edit_button_record).setEnabled(true);

        findViewById(R.id.edit_button_clear).setEnabled(true);

        playingNow = false;

        app.trackPageView("/Editor/Play/stop");
    }

    /**
     * Deletes the file behind recordedAudioUri and clears the field; does nothing when no take is
     * held.
     */
    void deleteOldAudio()
    {
        // Delete any old SD card files
        if (recordedAudioUri != null)
        {
            File audioFile = new File(recordedAudioUri.getPath());
            Log.d(TAG, "Deleting audio file = " + audioFile);
            if (audioFile.exists()) audioFile.delete();
            recordedAudioUri = null;
        }
    }

    void setupWebView(WebView wv)
    {
        // JavaScript must be enabled so gallery pages can call imageChosen through the
        // FlashcardEditor name registered below.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        wv.setWebViewClient(new WebViewClient()
        {
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Only pages of the gallery are shown inside the editor
                if (!isGalleryUrl(url))
                {
                    Log.w(TAG, "Not following link outside the gallery: " + url);
                    // Returning true cancels navigation to any address outside the gallery host;
                    // gallery links fall through to the default behaviour and load in place.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // Exposes this activity's @JavascriptInterface methods to page scripts under the name
        // FlashcardEditor.
        wv.addJavascriptInterface(this, "FlashcardEditor");

        wv.loadUrl(getString(R.string.gallery_url));
        wv.setLayoutParams(new ViewGroup.LayoutParams(300, 300));

        // The dialog wraps the web view and is created only here; the illustration click shows it,
        // and saveImage hides it.
        imageBrowser = new AlertDialog.Builder(this).setView(webView).setCancelable(true).create();
    }

    private static boolean isHttpUrl(String url)
    {
        if (url == null) return false;
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private boolean isGalleryUrl(String url)
    {
        if (!isHttpUrl(url)) return false;
        String host = Uri.parse(url).getHost();
        String galleryHost = Uri.parse(getString(R.string.gallery_url)).getHost();
        return host != null && host.equalsIgnoreCase(galleryHost);
    }

    /**
     * Page script calls this on a thread other than the UI thread, so all of the work is posted to
     * the UI thread.
     */
    @JavascriptInterface
    public void imageChosen(final String url)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The choice is honoured only while a gallery page is loaded and only for an http
                // or https image address.
                if (!isGalleryUrl(webView.getUrl()) || !isHttpUrl(url))
                {
                    Log.w(TAG, "Ignoring image chosen outside the gallery: " + url);
                    return;
                }

                saveImage(url);

                // Extract the last two path segments of the image URL (like "/folder/apple.jpg")
                // and use for logging
                int finalSlashPos = url.lastIndexOf("/");
                int secondLastSlashPos = url.lastIndexOf("/", finalSlashPos - 1);
                String imagePath = url.substring(secondLastSlashPos, url.length());
                Log.d(TAG, "Chosen image path: " + imagePath);

                app.trackPageView("/Editor/ImageGallery" + imagePath);  // Logged as /Editor/ImageGallery/Whatever/foo.jpg
            }
        });
    }

    // Helper method
    Uri getNewSDCardFile(String prefix, String suffix) throws IOException
    {
        // Builds <external storage>/Android/data/<package>/files, creating it if missing, then
        // creates a new empty file there whose name is the prefix, some digits and the suffix; an
        // IOException from File.createTempFile reaches the caller.
        File SD = Environment.getExternalStorageDirectory();
        File dataFolder = new File(SD.getAbsolutePath() + "/Android/data/" + getApplication().getPackageName() + "/files");

        if (!dataFolder.exists()) dataFolder.mkdirs();

        File newSDCardFile = File.createTempFile(prefix, suffix, dataFolder);
        Log.d(TAG, "Returning new SD card file = " + newSDCardFile.getAbsolutePath());

        return Uri.fromFile(newSDCardFile);
    }

    void saveImage(final String url)
    {
        // The gallery is hidden before the download starts.
        imageBrowser.hide();

        try
        {
            // The suffix runs from the URL's last dot, giving ".jpg" for ".../apple.jpg"; a URL
            // without a dot makes substring throw, which the outer catch turns into the error
            // toast.
            String suffix = url.substring(url.lastIndexOf("."), url.length());

            final Uri newUri = getNewSDCardFile("illustration", suffix);

            Log.d(TAG, "Saving image file to URI=" + newUri + " and path=" + newUri.getPath());

            // The dialog is shown here on the UI thread and closed either by imageSaved or by the
            // failure path below.
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.msg_downloading_picture));
            progress.show();

            // Download in a background thread
            Thread downloadThread = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Network and file work run off the UI thread, and the result comes back
                        // through imageSaved, which posts to the UI thread.
                        downloadURL(url, newUri.getPath());
                        Log.d(TAG, "Downloaded image, notifying parent");
                        imageSaved(progress, newUri);
                    } catch (Exception e)
                    {
                        Log.e(TAG, "Could not download URL=" + url + " to file=" + newUri.getPath());
                        e.printStackTrace();
                        // On failure the dialog is dismissed and the error shown on the UI thread,
                        // since this worker thread must not touch dialogs or toasts.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                progress.dismiss();
                                Toast.makeText(progress.getContext(), R.string.error_couldnt_save_picture, 3).show();
                            }
                        });
                    }
                }
            }, TAG + " image download");

            downloadThread.start();
        } catch (Exception e)
        {
            Toast.makeText(this, R.string.error_couldnt_save_picture, 3).show();
        }
    }

    void imageSaved(final ProgressDialog progress, final Uri newUri)
    {
        // Called from the download thread; the UI work runs on the UI thread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.d(TAG, "Image downloaded, saving...");
                progress.hide();
                progress.dismiss();
                // The downloaded file becomes the illustration of the card showing when the
                // download finishes.
                current.setIllustration(newUri);
                Toast.makeText(progress.getContext(), R.string.msg_picture_saved, 3).show();
            }
        });
    }

    /**
     * Downloads a copy of the image located at the URL passed
     *
     * @param imageURL The http:// url to the image to download
     * @param fileName The absolute path of the file to save as
     */
    public void downloadURL(String imageURL, String fileName) throws Exception
    {
        // The whole response is read into memory before the file is opened, so a failed read
        // writes nothing; the buffer starts at 50 bytes and grows as needed.
        URL url = new URL(imageURL);
        File file = new File(fileName);

        Log.d(TAG, "Downloading image URL = " + url);
        Log.d(TAG, "Saving as = " + fileName);

        /* Open a connection to that URL. */
        URLConnection ucon = url.openConnection();

        /* Define InputStreams to read from the URLConnection. */
        InputStream is = ucon.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);

        /* Read bytes to the Buffer until there is nothing more to read(-1). */
        ByteArrayBuffer baf = new ByteArrayBuffer(50);
        int nextByte = 0;
        try
        {
            while ((nextByte = bis.read()) != -1)
            {
                baf.append((byte) nextByte);
            }
        } finally
        {
            // The finally block closes the stream even when a read fails.
            bis.close();
        }

        Log.d(TAG, "Downloaded");

        FileOutputStream fos = new FileOutputStream(file);
        try
        {
            fos.write(baf.toByteArray());
        } finally
        {
            fos.close();
        }
    }

    /**
     * Turns a fling into a move to the previous or next card: the fling must be mostly horizontal,
     * at least 50 pixels long and at least 200 pixels per second fast.
     */
    protected class TouchSwipeListener extends GestureDetector.SimpleOnGestureListener
    {
        private static final float SWIPE_MAX_GRADIENT = 1.0f;
        private static final float SWIPE_MIN_DISTANCE = 50.0f;
        private static final float SWIPE_MIN_VELOCITY = 200.0f;

        private final EditCardActivity activity;

        TouchSwipeListener(EditCardActivity a)
        {
            activity = a;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            float deltaX = (e2.getX() - e1.getX());
            float deltaY = (e2.getY() - e1.getY());
            // deltaX keeps its sign, so slope is negative for leftward flings and the test takes
            // its absolute value; a purely vertical fling has deltaX 0 and an infinite slope,
            // which fails the test.
            float slope = Math.abs(deltaY) / deltaX;
            float distance = (float) Math.sqrt(deltaY * deltaY + deltaX * deltaX);
            float velocity = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);

            Log.d(TAG, "[SWIPE]: dx=" + deltaX + ", dy=" + deltaY + ", grad=" + slope + ", dist=" + distance + ", vel=" + velocity);

            // For dx=-120, dy=30 and speeds 800 and 0, the slope magnitude is 0.25, the distance
            // about 123.7 and the velocity 800, so all three limits pass and dx<0 shows the next
            // card; a drag with dx=10 and dy=80 has slope 8 and is ignored.
            boolean notASwipe = (Math.abs(slope) > SWIPE_MAX_GRADIENT) || (Math.abs(distance) < SWIPE_MIN_DISTANCE) || (Math.abs(velocity) < SWIPE_MIN_VELOCITY);

            if (!notASwipe)
            {
                if (deltaX < 0)
                {
                    app.trackEvent("Touch", "Swipe", "EditorNext");
                    activity.showNext();
                } else
                {
                    app.trackEvent("Touch", "Swipe", "EditorPrevious");
                    activity.showPrevious();
                }

                return true;
            } else
            {
                // Returning false leaves the event unconsumed.
                return false;
            }
        }
    }
}
