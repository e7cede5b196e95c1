/*
 * Declares one callback, imageChosen, which receives a path string.
 */
package com.mimera.common;

public interface FlashcardEditorBridge {
	public void imageChosen(String path);
}
