/*
 * Wraps an EditableCard in an inflated Android view whose text field, illustration and buttons
 * report touches and clicks to the hosting activity. The constructor chooses the forward or
 * reverse layout from isReverse and fills it from the card. Navigation, reverse and copy return
 * new wrappers around the resulting card instead of changing this one. Edits stay in the EditText
 * and the audio and illustration fields until saveFields writes them to the private
 * "card_settings_database" preferences, keyed by card class name, field name and ordinal.
 * resetToDefaults removes those entries and the card's non-resource media files.
 */
package com.mimera.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class EditableCardUI implements EditableCard, DoubleSidedCard {

	private static final String TAG = "EditableCardUI";
	protected ViewGroup layout;
	protected EditableCard card;
	protected EditText text;
	protected ImageView img;
	/**
	 * Replacement media chosen on this view; null until setIllustration or setAudio is called, and
	 * only non-null values are saved.
	 */
	protected Uri illustration, audio;
	protected Activity activity;
	protected boolean isReverse;

	public EditableCardUI(Activity activity, EditableCard card, boolean isReverse) {
		this.card = card;
		this.activity = activity;
		this.isReverse = isReverse;

		int layoutId = (isReverse) ? R.layout.content_reverse : R.layout.content;
		layout = (ViewGroup)activity.getLayoutInflater().inflate(layoutId, null);

		text = (EditText)layout.findViewById(R.id.content_text);
		if(text != null) {
			text.setText(card.getText());
			text.setInputType(InputType.TYPE_CLASS_TEXT);
			text.setBackgroundResource(R.drawable.tap_to_change_normal);
			text.setTextColor(0xFFFF6600);
			// The activity must implement View.OnTouchListener and View.OnClickListener, or these
			// casts throw ClassCastException.
			text.setOnTouchListener((View.OnTouchListener) activity);
		}

		img = (ImageView)layout.findViewById(R.id.content_img);
		if(img != null && card.getIllustration() != null) {
			try {
				InputStream in = activity.getContentResolver().openInputStream(card.getIllustration());
				// The decoded picture becomes the background, so the tap_image resource set below
				// is drawn over it.
				BitmapDrawable theImage = (BitmapDrawable) Drawable.createFromStream(in, null);
				in.close();
				theImage.setGravity(android.view.Gravity.CENTER);
				img.setBackgroundDrawable(theImage);

			} catch (IOException e) {
				Log.e(TAG, "Couldn't find image drawable");
				e.printStackTrace();
			}

			img.setImageResource(R.drawable.tap_image);
			img.setOnClickListener((View.OnClickListener) activity);
			img.setOnTouchListener((View.OnTouchListener) activity);
		}
		else if(img != null && card.getIllustration() == null) {
			//	Only display this toast one time during the entire execution of the application
			if(!((FlipCardApplication)activity.getApplication()).illustrationToastShown) {
				((FlipCardApplication)activity.getApplication()).illustrationToastShown = true;
				Toast.makeText(activity.getApplicationContext(), R.string.msg_illustration_uneditable,
						3).show();
			}
		}

		View starButton = layout.findViewById(R.id.star_button);
		starButton.setVisibility(View.INVISIBLE);
		View flipButton = layout.findViewById(R.id.flip_button);
		if(flipButton != null)
			flipButton.setOnClickListener((View.OnClickListener) activity);
	}

	public View getView() {
		return layout;
	}

	public void onExpose() {
	}

	public void onDispose() {
		//For cleanup that needs to be done when card is removed from screen
		saveFields();
	}

	public EditableCardUI next() {
		// Keeps the same side; the neighbouring card must be an EditableCard or the cast throws.
		return new EditableCardUI(activity, (EditableCard)card.next(), isReverse);
	}

	public EditableCardUI previous() {
		return new EditableCardUI(activity, (EditableCard)card.previous(), isReverse);
	}

	public EditableCardUI random() {
		return null;
	}

	public int getOrdinal() {
		return card.getOrdinal();
	}

	public EditableCardUI fromOrdinal(int ordinal) {
		return new EditableCardUI(activity, (EditableCard)card.fromOrdinal(ordinal), isReverse);
	}

	public String getText() {																
		return card.getText();
	}

	public Uri getAudio() {
		return card.getAudio();
	}

	public Uri getIllustration() {
		return card.getIllustration();
	}

	public void saveFields() {
		// For a card class named Foo with ordinal 3, the key is "Footext3"; the audio and
		// illustration keys follow the same pattern.
		String key = card.getClass().getName() + "text" + card.getOrdinal();
		Log.d(TAG, "Key for setText = " + key);
		putData(key, text.getText().toString());
		// When no new media was chosen during this visit, the stored audio and illustration
		// entries are left as they were.
		if(this.audio != null)
			putData(card.getClass().getName() + "audio" + card.getOrdinal(),
					this.audio.toString());
		if(this.illustration != null)
			putData(card.getClass().getName() + "illustration" + card.getOrdinal(),
					this.illustration.toString());
	}

	public void resetToDefaults() {
		//Reset card to its initial state: delete its custom files and stored text, illustration and audio entries
		// Edits made on this visit are stored first, so that they are cleared with the rest.
		saveFields();
		this.deleteExistingAudioFile();
		this.deleteExistingImageFile();
		// These keys must match the ones built in saveFields, or the stored entries would survive
		// the reset.
		deleteData(card.getClass().getName() + "text" + card.getOrdinal());
		deleteData(card.getClass().getName() + "illustration" + card.getOrdinal());
		deleteData(card.getClass().getName() + "audio" + card.getOrdinal());
		// Forgotten here too, or disposing this view would store them again.
		audio = null;
		illustration = null;
		// Refills the field from the wrapped card so that the view no longer shows the edited
		// text.
		text.setText(card.getText());
	}

	public void deleteExistingAudioFile() {
		//Deletes the audio file associated with the current flashcard, unless it is a bundled resource
		try {
			// This reads the wrapped card's audio, not this.audio; a null URI makes toString
			// throw, which the catch below absorbs.
			if(!this.getAudio().toString().startsWith("android.resource")) {
				// The URI path is treated as a local file path; URIs of bundled resources are
				// skipped by the check above.
				File f = new File(this.getAudio().getPath());
				if(f.exists())
					f.delete();
			}
		} catch(Exception ex) {
			Log.w(TAG, "Did not delete any existing audio file due to exception. Card might not have any audio file.");
			ex.printStackTrace();
		}
	}

	public void deleteExistingImageFile() {
		//Deletes the image file associated with the current flashcard, unless it is a bundled resource
		try {
			if(!this.getIllustration().toString().startsWith("android.resource")) {	
				File f = new File(this.getIllustration().getPath());
				if(f.exists())
					f.delete();
			}
		} catch(Exception ex) {
			Log.w(TAG, "Did not delete any existing illustration due to exception. Card might not have any illustration.");
			ex.printStackTrace();
		}
	}

	public void setText(String text) {
		this.text.setText(text);
		this.text.invalidate();
	}

	public void setIllustration(Uri illustration) {
		// Removes the file behind the card's current illustration before the new URI replaces it.
		deleteExistingImageFile();

		// Kept so that saveFields stores the new URI when the view is disposed.
		this.illustration = illustration;

		try {
			InputStream in = activity.getContentResolver().openInputStream(this.illustration);
			BitmapDrawable theImage = (BitmapDrawable)Drawable.createFromStream(in, null);
			in.close();
			theImage.setGravity(android.view.Gravity.CENTER);
			// If the stream cannot be opened, the old background stays in place and only a log
			// entry is written.
			img.setBackgroundDrawable(theImage);
		} catch (IOException e) {
			Log.e(TAG, "Couldn't find image drawable");
			e.printStackTrace();
		}

		img.invalidate();
	}

	public void setAudio(Uri audio) {
		// Like setIllustration, the old file is deleted at once, while the new URI is only stored
		// later by saveFields.
		deleteExistingAudioFile();

		this.audio = audio;
	}

	/**
	 * commit writes synchronously and each call opens its own editor; deleteData uses the same
	 * preference file.
	 */
	protected void putData(String key, String data) {
		SharedPreferences prefs = activity.
				getSharedPreferences("card_settings_database", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, data);
		editor.commit();
	}

	protected void deleteData(String key) {
		SharedPreferences prefs = activity.
				getSharedPreferences("card_settings_database", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
	}

	public EditableCardUI reverse() {
		// The other side is built with isReverse flipped, so it uses the other layout; null comes
		// back when no editable reverse exists.
		if(card instanceof DoubleSidedCard) {
			Card reversed = ((DoubleSidedCard)card).reverse();
			if(reversed instanceof EditableCard)
				return new EditableCardUI(activity, (EditableCard)reversed, !isReverse);
			else
				return null;
		}
		else {
			Log.w(TAG, "Returning null for reverse side of card");
			return null;
		}
	}

	public EditableCardUI copy() {
		// Shares the same card object but builds a new view whose pending audio and illustration
		// start out null.
		return new EditableCardUI(activity, card, isReverse);
	}
}
