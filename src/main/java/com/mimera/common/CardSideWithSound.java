package com.mimera.common;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import java.io.File;

/**
 * Base class for card sides with sound on them - present on both front and back faces.
 * Loads sound resource and automatically plays the sound (if autoplay is turned on) whenever
 * the card is exposed (new or revisit).
 */
public abstract class CardSideWithSound extends CardSide implements OnCompletionListener
{
    protected MediaPlayer mp;

    protected int soundResource;
    protected boolean autoPlay = true;
    protected boolean savedAudioLoaded = false;

    /**
     * This hides CardSide.activity. The constructor sets both fields to the same activity.
     */
    protected FlipCardActivity activity;

    // Delay in milliseconds before the sound is auto played on exposure.
    public static final long DELAY = 650;


    /**
     * Keeps the sound resource and creates a player for it.
     */
    public CardSideWithSound(FlipCardActivity activity, ViewGroup layout, int soundResource)
    {
        super(activity, layout);

        this.soundResource = soundResource;
        this.activity = activity;

        // create() returns null when no player can be made, so every later use of mp checks for
        // null first.
        this.mp = MediaPlayer.create(activity, soundResource);
        if (mp != null)
        {
            mp.setOnCompletionListener(this);
        }
    }

    /** Autoplay is ON by default. Use this to turn it off.
     * We will play the sound when the views are swiped into view.
     * @param on
     */
    public void setAutoplay(boolean on)
    {
        this.autoPlay = on;
    }

    /** Stop, rewind the passed media player. You can replay it by simply calling play()
     * afterwards.
     */
    private static void resetPlayback(MediaPlayer mp)
    {
        // Stop and prepare again, so that start() can be called once more.
        try
        {
            mp.stop();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            mp.prepare();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /** Plays the current exposed card's sound. Fails silently, usually. */
    protected void play()
    {
        try
        {
            if (mp != null)
            {
                // If audio is already playing, stop it and rewind.
                if (mp.isPlaying())
                {
                    resetPlayback(mp);
                }

                mp.start();
            }
        } catch (IllegalStateException e)
        {
            // The MediaPlayer is not in a valid state
            e.printStackTrace();
        }
    }

    public void onExpose()
    {
        // Subclasses must also implement Card, or this cast throws. For ordinal 4 the stored key
        // is "audio4" behind the class-name prefix. The default value is the bundled sound.
        Uri audio = Uri.parse(getData("audio" + ((Card) this).getOrdinal(), resourceToUri(soundResource).toString()));
        Log.d("CardSideWithSound", "Audio URI = " + audio);

        // If we have a file:// audio URI whose file no longer exists (a removable SD card
        // or a file that was removed), we revert to the default audio - i.e., soundResource.

        if (audio.toString().startsWith("file://"))
        {
            File audioFile = new File(audio.getPath());

            if (!audioFile.exists())
            {
                audio = resourceToUri(soundResource);
            }
        }

        // After we open the saved audio we don't need to open it again,
        // since these views are not destroyed.

        if (!savedAudioLoaded)
        {
            savedAudioLoaded = true;

            if (mp != null)
                mp.release();

            mp = MediaPlayer.create(activity, audio);
            if (mp != null)
                mp.setOnCompletionListener(this);
        }

        // Auto play the card's audio shortly - if we're not currently
        // playing a quiz somewhere.
        if (!activity.isInQuizMode() && autoPlay)
        {
            // The Handler posts to the exposing thread's looper after DELAY (650 ms). Exceptions
            // inside the delayed play are caught and logged.
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        play();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }, DELAY);
        }
    }

    public void onDispose()
    {
        if (mp != null) mp.release();
    }

    /**
     * Helper function to reset playback once the play completes, so
     * users can play again.
     */
    public void onCompletion(MediaPlayer mp)
    {
        // Rewinds the finished player so the next play() can start it again.
        resetPlayback(mp);
    }
}
