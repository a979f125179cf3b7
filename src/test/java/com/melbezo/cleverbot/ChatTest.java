/*
 * End-to-end tests of the conversation screen against a local ChatServer, whose base URL goes into
 * the servers system property before each test and is removed after. The client reads that
 * property when it is built, so a test that changes the list must launch a new activity
 * afterwards. Replies come back on a background thread and are posted to the main looper, which
 * Robolectric runs only when idled, so awaitReply idles while polling the progress bar. The tests
 * cover sending, titles, falling back between servers, speech input, sounds and speech output,
 * emotion faces, tablet layout and bubble colours.
 */
package com.melbezo.cleverbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import chatserver.ChatServer;
import com.gp.CleverbotWebAPI.CleverbotClientAPI;
import com.melbezo.cleverbot.CustomComponents.ConversationItem;
import com.melbezo.cleverbot.PersistentState.Conversation;
import com.melbezo.cleverbot.PersistentState.Threads;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestBase
{
	/**
	 * A new server for each test, stopped in stopServer.
	 */
	ChatServer server;

	@Before
	public void startServer() throws Exception
	{
		server = new ChatServer();
		servers(server.getBaseUrl());
	}

	@After
	public void stopServer()
	{
		server.stop();
		System.clearProperty(CleverbotClientAPI.SERVERS_PROPERTY);
	}

	static void servers(String... urls)
	{
		// Comma-joined, as the client splits the property; each URL must end in "/" because the
		// client appends "getreply" directly.
		System.setProperty(CleverbotClientAPI.SERVERS_PROPERTY, String.join(",", urls));
	}

	static void send(ConversationActivity activity, String text)
	{
		textBox(activity).setText(text);
		click(activity, "Send");
	}

	static void awaitReply(ConversationActivity activity) throws InterruptedException
	{
		// The progress bar stays visible while a request is out; the loop gives up after 20
		// seconds, and the sleep lets the background thread run.
		long end = System.currentTimeMillis() + 20000;
		while (activity.findViewById(R.id.progressbar).getVisibility() == View.VISIBLE)
		{
			assertTrue("no reply", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	static Threads withConversation(int avatar, int botColour, int yourColour, String... messages)
	{
		// One conversation, set as open; tests save this before launch so the new activity loads
		// it.
		Threads threads = new Threads();
		Conversation conversation = conversation("New Conversation", messages);
		conversation.setAvatar(avatar);
		conversation.setBotColourCode(botColour);
		conversation.setYourColourCode(yourColour);
		threads.getConversations().add(conversation);
		threads.setOpenConversation(conversation);
		return threads;
	}

	@Test
	public void typedMessageGetsTheServersReply() throws Exception
	{
		ConversationActivity activity = launch();
		send(activity, "i like cats");
		assertEquals(Arrays.asList("I like cats."), texts(bubbles(activity)));
		// While a request is out the text box, Send and Speak are disabled; the second Send below
		// adds no bubble, so the count stays 1.
		assertFalse(textBox(activity).isEnabled());
		assertFalse(activity.findViewById(R.id.btnPost).isEnabled());
		assertFalse(activity.findViewById(R.id.btnSpeech).isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar).getVisibility());
		click(activity, "Send");
		assertEquals(1, bubbles(activity).size());

		awaitReply(activity);
		assertEquals(Arrays.asList("I like cats.", "You like cats?"), texts(bubbles(activity)));
		assertTrue(textBox(activity).isEnabled());
		assertEquals("", textBox(activity).getText().toString());
		// The session id "1" comes from the reply's cs field and is kept on the open conversation.
		assertEquals("1", activity.threads.getOpenConversation().getSessionID());
		// Both messages are on disk once the reply is shown.
		assertEquals(2, saved().getOpenConversation().getMessages().size());

		// Hardware Enter: a DOWN and an UP post the message once, in the same session.
		textBox(activity).setText("You like cats?");
		textBox(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		textBox(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		awaitReply(activity);
		assertEquals(Arrays.asList("I like cats.", "You like cats?", "You like cats?", "I like cats?"), texts(bubbles(activity)));
		assertEquals("1", saved().getOpenConversation().getSessionID());
		assertEquals("1", activity.threads.getOpenConversation().getSessionID());

		// Empty text posts nothing: the count stays 4 and input stays unlocked.
		send(activity, "");
		assertEquals(4, bubbles(activity).size());
		assertTrue(textBox(activity).isEnabled());
	}

	@Test
	public void titleComesFromTheFirstReplyUnlessRenamed() throws Exception
	{
		ConversationActivity activity = launch();
		send(activity, "hello");
		awaitReply(activity);
		assertEquals("Hello?", title(activity));
		send(activity, "goodbye");
		awaitReply(activity);
		// Only the first reply names the conversation; "goodbye" leaves "Hello?" on screen and on
		// disk.
		assertEquals("Hello?", title(activity));
		assertEquals("Hello?", saved().getOpenConversation().getTitle());

		Threads threads = withConversation(0, 1, 7);
		// A conversation marked as named keeps "Mine" after a reply.
		threads.getOpenConversation().setTitle("Mine");
		threads.getOpenConversation().setHasBeenNamed(true);
		threads.Save(app());
		activity = launch();
		send(activity, "hello");
		awaitReply(activity);
		assertEquals("Mine", title(activity));
	}

	@Test
	public void failedRequestsSwitchServerAndResendTheMessage() throws Exception
	{
		HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		broken.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				byte[] body = "not json".getBytes();
				// Paths under /status get 500 and others get 200 with a non-JSON body; the client
				// turns a non-200 answer and a body that fails to parse into the same null reply.
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/status") ? 500 : 200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		broken.start();
		String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + broken.getAddress().getPort() + "/";
		// The port is bound and closed at once, so requests to dead are expected to be refused
		// quickly instead of waiting out the client's timeouts.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String dead = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + socket.getLocalPort() + "/";
		socket.close();

		// Three failing servers come first; the reply from the fourth, with no alert shown, means
		// each failure moves on and resends the same message.
		servers(dead, base + "status/", base + "body/", server.getBaseUrl());
		ConversationActivity activity = launch();
		send(activity, "i like cats");
		awaitReply(activity);
		assertEquals(Arrays.asList("I like cats.", "You like cats?"), texts(bubbles(activity)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With only the refused server, the failure ends in a "Network Error" dialog, an unlocked
		// and cleared text box, and the failed message kept as a bubble.
		servers(dead);
		activity = launch();
		send(activity, "i like dogs");
		awaitReply(activity);
		broken.stop(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Network Error", shadowOf(dialog).getTitle().toString());
		assertTrue(textBox(activity).isEnabled());
		assertEquals("", textBox(activity).getText().toString());
		send(activity, "i like dogs");
		assertEquals(Arrays.asList("I like cats.", "You like cats?", "I like dogs.", "I like dogs."), texts(bubbles(activity)));
		awaitReply(activity);

		// Back from the conversation list, a failure shows the dialog and unlocks input; one that
		// comes while the list is in front unlocks input too.
		ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class).setup();
		activity = controller.get();
		click(activity, "Threads");
		// Leaves and returns in the lifecycle; the latest dialog is noted first so the check below
		// can see a new one from the next failure.
		controller.pause().stop().restart().start().resume();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		send(activity, "i like birds");
		awaitReply(activity);
		assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		send(activity, "i like fish");
		click(activity, "Threads");
		// Stopped while the request is out, so the failure arrives with the screen in the
		// background; input must still be unlocked on return.
		controller.pause().stop();
		awaitReply(activity);
		controller.restart().start().resume();
		assertTrue(textBox(activity).isEnabled());
	}

	@Test
	public void speechFillsTheTextBoxAndSendsItWhenAutoSubmitIsOn() throws Exception
	{
		ConversationActivity activity = launch();
		click(activity, "Speak");
		// With no activity registered for ACTION_RECOGNIZE_SPEECH, Speak shows this dialog instead
		// of starting recognition.
		assertEquals("Voice Recognition Unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		ResolveInfo recogniser = new ResolveInfo();
		recogniser.activityInfo = new ActivityInfo();
		recogniser.activityInfo.packageName = "recogniser";
		recogniser.activityInfo.name = "Recogniser";
		// Registers a recogniser so that Speak now starts the recognition intent.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
		speak(activity, "i like clever bot");
		// With auto-submit on by default, the heard text is posted at once, and "clever bot" shows
		// as "cleverbot".
		assertEquals(Arrays.asList("I like cleverbot."), texts(bubbles(activity)));
		awaitReply(activity);

		// Changed on the running activity's own threads, so no relaunch is needed; the text lands
		// in the box unsent and the bubble count stays 2.
		activity.threads.setAutoSubmitOnSpeech(false);
		speak(activity, "what is clever bot");
		assertEquals("what is cleverbot", textBox(activity).getText().toString());
		assertEquals(2, bubbles(activity).size());
	}

	static void speak(ConversationActivity activity, String heard)
	{
		click(activity, "Speak");
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
		Intent result = new Intent();
		// Two candidates are returned; the assertions expect the first, and "other" never appears.
		result.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(heard, "other")));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
	}

	@Test
	public void soundsPlayForEachSideAndSpeechReplacesTheBotsSound() throws Exception
	{
		ConversationActivity activity = launch();
		// Marks the send sound as loaded in the shadow SoundPool before the first send.
		shadowOf(activity.soundPool).notifyResourceLoaded(R.raw.cleverbot_send, true);
		send(activity, "hello");
		assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.cleverbot_send));
		// The receive sound is played only once the reply arrives.
		assertFalse(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.cleverbot_receive));
		awaitReply(activity);
		assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.cleverbot_receive));

		Threads threads = withConversation(0, 1, 7);
		// With speech output on, the reply is spoken and replaces the receive sound.
		threads.setTTSEnabled(true);
		threads.Save(app());
		activity = launch();
		shadowOf(activity.soundPool).notifyResourceLoaded(R.raw.cleverbot_send, true);
		send(activity, "i like cats");
		awaitReply(activity);
		assertEquals("You like cats?", shadowOf(activity.tts).getLastSpokenText());
		assertFalse(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.cleverbot_receive));

		// The same saved threads keep speech output on, yet with sounds off neither the send sound
		// nor the spoken reply happens.
		threads.setSoundsEnabled(false);
		threads.Save(app());
		activity = launch();
		shadowOf(activity.soundPool).notifyResourceLoaded(R.raw.cleverbot_send, true);
		send(activity, "hello");
		awaitReply(activity);
		assertFalse(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.cleverbot_send));
		assertNull(shadowOf(activity.tts).getLastSpokenText());
	}

	@Test
	public void botBubbleShowsTheFaceForTheRepliesEmotion() throws Exception
	{
		withConversation(1, 1, 7).Save(app());
		ConversationActivity activity = launch();
		send(activity, "i am sad");
		awaitReply(activity);
		View bubble = ((ViewGroup)activity.findViewById(R.id.listConversation)).getChildAt(1);
		ImageView reaction = (ImageView)bubble.findViewById(R.id.reactionIcon);
		// Avatar 1 and a sad reply give avatar_sad_f on both icons; idling the looper 3 seconds
		// ahead then hides the reaction icon.
		assertEquals("avatar_sad_f", name(((ImageView)bubble.findViewById(R.id.emotionIcon)).getDrawable()));
		assertEquals("avatar_sad_f", name(reaction.getDrawable()));
		assertEquals(View.VISIBLE, reaction.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.INVISIBLE, reaction.getVisibility());

		View frame = bubble.findViewById(R.id.avatar_frame);
		int small = frame.getLayoutParams().width;
		// The first tap widens the avatar frame and shows the reaction again; the second returns
		// it to the small width.
		frame.performClick();
		assertTrue(frame.getLayoutParams().width > small);
		assertEquals(View.VISIBLE, reaction.getVisibility());
		frame.performClick();
		assertEquals(small, frame.getLayoutParams().width);
	}

	@Test
	public void facesFollowTheAvatarAndFallBackToNone()
	{
		// Names are trimmed, lowercased and given underscores, so "Very Happy" becomes very_happy;
		// avatar 2 adds the avatar_h_ prefix, and an unknown emotion falls back to that avatar's
		// none face.
		assertEquals("avatar_very_happy_f", name(CleverbotEmotionHelpers.drawableFromEmotion(app(), "Very Happy", 1)));
		assertEquals("avatar_h_very_sad_f", name(CleverbotEmotionHelpers.drawableFromEmotion(app(), "very sad", 2)));
		assertEquals("avatar_h_none_f", name(CleverbotEmotionHelpers.drawableFromEmotion(app(), "robotic dance", 2)));
		assertEquals("avatar_none_f", name(CleverbotEmotionHelpers.drawableFromEmotion(app(), "robotic", 1)));
	}

	@Test
	public void tabletsShowBigFacesThatDoNotToggle() throws Exception
	{
		// The xlarge qualifier gives the tablet layout, where the face is 100dp wide (100 times
		// the density in pixels) and tapping does not change it.
		RuntimeEnvironment.setQualifiers("+xlarge");
		withConversation(2, 1, 7, "Hi.", "Hello.").Save(app());
		ConversationActivity activity = launch();
		View bubble = ((ViewGroup)activity.findViewById(R.id.listConversation)).getChildAt(1);
		View face = bubble.findViewById(R.id.emotionIcon);
		int big = face.getLayoutParams().width;
		assertEquals((int)(100 * activity.getResources().getDisplayMetrics().density), big);
		bubble.findViewById(R.id.avatar_frame).performClick();
		assertEquals(big, face.getLayoutParams().width);
	}

	@Test
	public void bubblesUseTheConversationsColourCodes()
	{
		// Bot code 5 and user code 2 pick colours[4] and colours[1], so the user bubble is orange
		// and the bot bubble purple, with matching backgrounds.
		withConversation(0, 5, 2, "Hi.", "Hello.").Save(app());
		ConversationActivity activity = launch();
		TextView you = bubbles(activity).get(0);
		TextView bot = bubbles(activity).get(1);
		assertEquals(ConversationItem.orange_color, you.getCurrentTextColor());
		assertEquals(ConversationItem.purple_color, bot.getCurrentTextColor());
		assertEquals(R.drawable.bubble_you_orange, shadowOf(you.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.bubble_bot_purple, shadowOf(bot.getBackground()).getCreatedFromResId());
	}
}
