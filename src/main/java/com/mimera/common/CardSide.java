package com.mimera.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;

/** Base class for all card sides - holds the activity and the side's layout.
 *      
 *      Base class methods to override:
 *      public void onExpose();
 *      public void onDispose();
 */
public abstract class CardSide
{
	protected final FlipCardActivity activity;
	protected final ViewGroup layout;

	/** Subclasses of CardSide are simply individual handlers for individual CardSide layouts.
	 * Here we just keep the activity and the passed layout. */
	public CardSide(FlipCardActivity activity, ViewGroup contentView)
	{
		this.activity = activity;

		// Get our side layout
		this.layout = contentView;
	}

	/** Gives the caller access to the Activity's toasts, etc. */
	public FlipCardActivity getActivity()
	{
		return activity;
	}

	public ViewGroup getView()
	{
		return layout;
	}

	/** Called when this side of the card becomes exposed. For instance, CardSideWithSound
	 * autoplays its audio here.
	 */
	public void onExpose()
	{
	};

	/** Called when this side of the card is disposed. For instance, here CardSideWithSound
	 * releases its player.
	 */
	public void onDispose()
	{
	}

	/**
	 * Values share the "card_settings_database" preferences, stored under the subclass name plus
	 * key, so equal keys in different subclasses never collide. defaultValue comes back when
	 * nothing is stored.
	 */
	protected String getData(String key, String defaultValue)
	{
		SharedPreferences prefs = activity.getSharedPreferences("card_settings_database", Context.MODE_PRIVATE);
		return prefs.getString(getClass().getName() + key, defaultValue);
	}

	protected Uri resourceToUri(int resourceId)
	{
		return Uri.parse("android.resource://" + activity.getPackageName() + "/" + resourceId);
	}
}
