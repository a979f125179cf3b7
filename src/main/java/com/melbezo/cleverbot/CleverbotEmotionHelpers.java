package com.melbezo.cleverbot;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Maps the emotion names that the chat server sends to the avatar faces in R.drawable.
 */
public class CleverbotEmotionHelpers
{
	/**
	 * avatar 1 is Ella (avatar_<emotion>_f), 2 is Harry (avatar_h_<emotion>_f). An emotion with no
	 * face gets the "none" face.
	 */
	public static Drawable drawableFromEmotion(Context context, String emotion, int avatar)
	{
		String prefix = avatar == 2 ? "avatar_h_" : "avatar_";
		String name = emotion.trim().toLowerCase().replace(' ', '_');
		int id = context.getResources().getIdentifier(prefix + name + "_f", "drawable", context.getPackageName());
		if (id == 0)
		{
			id = context.getResources().getIdentifier(prefix + "none_f", "drawable", context.getPackageName());
		}
		return context.getResources().getDrawable(id);
	}
}
