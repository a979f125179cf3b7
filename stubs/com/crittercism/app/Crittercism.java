/*
 * Stand-in for the Crittercism crash-reporting SDK, which no registry here serves. It holds
 * only the member the app calls and reports nothing.
 */
package com.crittercism.app;

import android.content.Context;

public class Crittercism
{
	public static void init(Context context, String appId)
	{
	}
}
