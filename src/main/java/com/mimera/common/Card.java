package com.mimera.common;

import android.view.View;

/**
 * Cards form a navigable set. getOrdinal also keys each card's stored audio in CardSideWithSound,
 * so a card's ordinal must stay stable.
 */
public interface Card
{
	Card previous();			// Gets a card before this one, if any
	Card next();				// Gets a card after this one, if any
	Card random();				// Gets a random card from amongst all cards
	
	Card fromOrdinal(int o);	// Given an ordinal, returns a Card (mostly used internally)
	int getOrdinal();			// Get the ordinal for this card - list posn, for instance

	View getView();				// Get the View (layout) associated with this card
	
	// Called when the card is exposed, new or re-viewed. Update state, re-animate, etc.
	void onExpose();
	
	// Called when we need to dispose of the card. Save stuff, release resources etc.
	void onDispose();
}
