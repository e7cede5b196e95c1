/*
 * Builds one flip card for a transport type by inflating the content layout, loading its picture
 * and caption, and handing its sound to the superclass. Text, picture and audio come from getData
 * under keys built from the enum ordinal, with the built-in values as defaults. Each navigation
 * method creates a fresh card, so per-card state such as the click count starts at zero.
 */
package com.mimera.onthego;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimera.common.Card;
import com.mimera.common.CardSideWithSound;
import com.mimera.common.EditableCard;
import com.mimera.common.FlipCardActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Draws and plays a single card with a description of a transport type
 * which will be either an <code>Airplane</code> or <code>Car</code> etc.
 */
class OTGCard extends CardSideWithSound implements Card, EditableCard, View.OnClickListener {

    /**
     * Supplies the layout inflater, content resolver and showNext, and receives touch events from
     * the picture.
     */
    private final FlipCardActivity activity;
    private final TransportType tt;

    /**
     * Counts clicks on the picture since this card was built; nothing resets it, but each new card
     * starts at zero.
     */
    private int playCount;

    OTGCard(FlipCardActivity activity, TransportType tt) {
        super(activity, (ViewGroup) activity.getLayoutInflater().inflate(R.layout.content, null), tt.sound);
        this.activity = activity;
        this.tt = tt;
        // Runs after both fields are set, because getText and getIllustration read tt and the
        // image loading uses activity.
        initContent(tt.name, tt.illustration);
    }

    private void initContent(String name, int illustration) {
        // Gives the saved edit for this type if there is one, else the built-in name such as Car.
        String editedName = getText();
        try {
            // The illustration URI may be a user edit or the built-in resource. A saved picture
            // that can't be opened gives way to the built-in one.
            InputStream in;
            try {
                in = activity.getContentResolver().openInputStream(getIllustration());
            } catch (FileNotFoundException e) {
                in = activity.getContentResolver().openInputStream(resourceToUri(illustration));
            }
            BitmapDrawable theImage = (BitmapDrawable) Drawable.createFromStream(in, null);
            in.close();
            theImage.setGravity(Gravity.FILL);
            ImageView img = (ImageView) layout.findViewById(R.id.content_img);
            img.setImageDrawable(theImage);
            img.setOnClickListener(this);
            img.setOnTouchListener(activity);
            ((TextView) layout.findViewById(R.id.content_text)).setText(editedName);
        } catch (IOException e) {
            // On a read failure the card keeps the layout as inflated, without the picture or
            // caption.
            Log.e("OTGCard", "Exception while initializing content");
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Example: clicks one to three each play the sound, while the fourth click and any later
        // one show the next card instead.
        playCount++;
        if (playCount >= 4) {
            activity.showNext();
        } else {
            play();
        }
    }

    @Override
    public Card next() {
        return new OTGCard(activity, tt.next());
    }

    @Override
    public Card previous() { return new OTGCard(activity, tt.previous()); }

    @Override
    public Card random() {
        return new OTGCard(activity, TransportType.random());
    }

    @Override
    public String toString() {
        return "Card{" + tt.name + "}";
    }

    @Override
    public Card fromOrdinal(int ordinal) {
        return new OTGCard(activity, TransportType.fromRank(ordinal));
    }

    @Override
    public int getOrdinal() {
        return tt.ordinal();
    }

    @Override
    public String getText() {
        // Keys join a field name and the ordinal, such as text0 for CAR, so saved edits follow
        // enum order rather than names.
        return getData("text"+getOrdinal(), tt.name);
    }

    @Override
    public Uri getIllustration() {
        // The default is the URI of the built-in drawable, so an unedited card still yields a URI
        // that initContent can open.
        return Uri.parse(getData("illustration"+getOrdinal(), resourceToUri(tt.illustration).toString()));
    }

    @Override
    public Uri getAudio() {
        return Uri.parse(getData("audio"+getOrdinal(), resourceToUri(tt.sound).toString()));
    }
}
