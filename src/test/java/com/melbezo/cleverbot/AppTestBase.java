/*
 * Static helpers shared by the activity tests: starting the app through the manifest's launch
 * intent, following the intents that a screen starts, building sample conversations, reading saved
 * state afresh from disk, and finding widgets by text or id. Every activity is built with
 * Robolectric's buildActivity(...).setup(), which takes it through create, start and resume before
 * the test touches it. The tests save state first and launch after, since each launched activity
 * reads its state from disk.
 */
package com.melbezo.cleverbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbezo.cleverbot.PersistentState.Conversation;
import com.melbezo.cleverbot.PersistentState.ConversationEntity;
import com.melbezo.cleverbot.PersistentState.Threads;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the app as its manifest starts it: the launcher activity, then each activity that a
 * screen starts, built from the intent that it started.
 */
abstract class AppTestBase
{
	static Context app()
	{
		return RuntimeEnvironment.getApplication();
	}

	static ConversationActivity launch()
	{
		// Asserts that the launcher resolves to ConversationActivity, so a manifest change to the
		// launch screen fails here first.
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(ConversationActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
	}

	static <T extends Activity> T next(Activity from, Class<T> type)
	{
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// intent can be followed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A conversation whose messages alternate, the user's first. */
	static Conversation conversation(String title, String... messages)
	{
		Conversation conversation = new Conversation();
		conversation.setTitle(title);
		// Even indexes become user messages and odd ones bot messages, so ("Hi.", "Hello.") gives
		// a user bubble then a bot bubble, with no emotion or reaction.
		for (int i = 0; i < messages.length; i++)
			conversation.add(new ConversationEntity(messages[i], i % 2 == 0 ? ConversationEntity.ConversationSide.HUMAN
					: ConversationEntity.ConversationSide.CLEVERBOT, null, null));
		return conversation;
	}

	static Threads saved()
	{
		// A new Threads read from disk on each call, showing what was written rather than any
		// activity's copy in memory.
		return Threads.FromDisk(app());
	}

	static void idle()
	{
		// Runs the tasks queued on Robolectric's main looper, such as a reply callback posted from
		// a background thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first Button under root that shows text. */
	static Button button(View root, String text)
	{
		// Depth-first in child order, returning the first exact text match; null means no match,
		// so click then fails with a NullPointerException.
		if (root instanceof Button && ((Button)root).getText().toString().equals(text))
			return (Button)root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++)
			{
				Button found = button(((ViewGroup)root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static void click(Activity activity, String text)
	{
		// Searches from the decor view, so every button in the window is found.
		button(activity.getWindow().getDecorView(), text).performClick();
	}

	static String title(ConversationActivity activity)
	{
		return ((TextView)activity.findViewById(R.id.titleTxt)).getText().toString();
	}

	static EditText textBox(ConversationActivity activity)
	{
		return (EditText)activity.findViewById(R.id.txtBxMessage);
	}

	static List<TextView> bubbles(ConversationActivity activity)
	{
		LinearLayout list = (LinearLayout)activity.findViewById(R.id.listConversation);
		List<TextView> result = new ArrayList<TextView>();
		// Each child of listConversation is a bubble holding a conversationText view; the list
		// keeps the screen's order.
		for (int i = 0; i < list.getChildCount(); i++)
			result.add((TextView)list.getChildAt(i).findViewById(R.id.conversationText));
		return result;
	}

	/** The name of the resource that a drawable was loaded from. */
	static String name(Drawable drawable)
	{
		// The shadow records the resource id the drawable was loaded from, which maps back to a
		// name such as "avatar_sad_f".
		return app().getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
	}

	static List<String> texts(List<? extends TextView> views)
	{
		List<String> result = new ArrayList<String>();
		for (TextView view : views)
			result.add(view.getText().toString());
		return result;
	}
}
