/*
 * A JUnit entry point used to run the app, asserting nothing: it starts a ChatServer, points the
 * client at it and launches through the package's launch intent. Each message from the "messages"
 * system property is typed and posted in turn, waiting until the reply re-enables the text box. It
 * then prints the title and one line per bubble, with the face name for bot bubbles.
 */
package com.melbezo.cleverbot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import chatserver.ChatServer;
import com.gp.CleverbotWebAPI.CleverbotClientAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app in Robolectric against the stand-in chat server, types and sends
 * each message of -Dmessages (split at "|"), waits for each reply, and prints the screen.
 * mvn -B test -Dtest=RunApp -Dmessages="Hello there|I like cats"
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
	@Test
	public void run() throws Exception
	{
		ChatServer server = new ChatServer();
		System.setProperty(CleverbotClientAPI.SERVERS_PROPERTY, server.getBaseUrl());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.melbezo.cleverbot");
		ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, launch).setup().get();
		EditText textBox = (EditText)activity.findViewById(R.id.txtBxMessage);
		// split takes a regular expression, so the "|" is escaped; with no property it sends
		// "Hello".
		for (String message : System.getProperty("messages", "Hello").split("\\|"))
		{
			textBox.setText(message);
			activity.findViewById(R.id.btnPost).performClick();
			// The text box comes back enabled once the reply is handled; unlike awaitReply this
			// wait has no time limit.
			while (!textBox.isEnabled())
			{
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		}
		System.out.println("Title: " + ((TextView)activity.findViewById(R.id.titleTxt)).getText());
		LinearLayout list = (LinearLayout)activity.findViewById(R.id.listConversation);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View bubble = list.getChildAt(i);
			// Bot bubbles are told apart by LEFT gravity in their layout parameters.
			boolean bot = ((LinearLayout.LayoutParams)bubble.getLayoutParams()).gravity == Gravity.LEFT;
			ImageView face = (ImageView)bubble.findViewById(R.id.emotionIcon);
			// A bubble without a drawable prints "no face"; otherwise the shadow's resource id
			// gives the name.
			String faceName = face.getDrawable() == null ? "no face"
					: activity.getResources().getResourceEntryName(shadowOf(face.getDrawable()).getCreatedFromResId());
			System.out.println((bot ? "Bot: " : "You: ") + ((TextView)bubble.findViewById(R.id.conversationText)).getText()
					+ (bot ? "  [" + faceName + "]" : ""));
		}
		server.stop();
	}
}
