package com.melbezo.cleverbot;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

/**
 * Base of every screen: a Flurry analytics session runs while the screen is visible.
 */
public class FlurryBaseActivity extends Activity
{
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
