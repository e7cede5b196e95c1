package com.mimera.common;

import android.net.Uri;

/** A card with audio, an illustration and text
 *
 */
public interface EditableCard extends Card
{
	/**
	 * EditCardActivity finishes at once unless the current card implements this.
	 */
	Uri getAudio();
	String getText();
	Uri getIllustration();
}
