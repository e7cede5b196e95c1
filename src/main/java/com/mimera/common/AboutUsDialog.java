/*
 * Builds the about dialog from its layout and sends both buttons' clicks to one listener, which
 * tells them apart by view id.
 */
package com.mimera.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * The "about" box: title and text, a button to close it and one that shows the maker's other apps
 * in the market.
 */
public class AboutUsDialog extends Dialog implements View.OnClickListener
{
	public AboutUsDialog(Context context)
	{
		super(context);
		setContentView(R.layout.about);
		setTitle(R.string.about_title);
		findViewById(R.id.about_button_close).setOnClickListener(this);
		findViewById(R.id.about_button_moreApps).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Any click other than the more-apps button closes the dialog. That button opens a market
		// search for the publisher's apps through an ACTION_VIEW intent and leaves the dialog
		// showing.
		if (v.getId() == R.id.about_button_moreApps)
		{
			getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Mimera")));
		} else
		{
			dismiss();
		}
	}
}
