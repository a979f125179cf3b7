/*
 * Robolectric tests of how the app keeps its conversation list in a saved Threads state and shows
 * it on the conversation and threads screens. Each test first writes a state with save, then
 * builds an activity from it, and checks either its views or the state written back through
 * saved(). The rows and titles helpers read the threads list, and the other helpers come from
 * AppTestBase.
 */
package com.melbezo.cleverbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melbezo.cleverbot.CustomComponents.ThreadListItem;
import com.melbezo.cleverbot.PersistentState.Conversation;
import com.melbezo.cleverbot.PersistentState.ConversationEntity;
import com.melbezo.cleverbot.PersistentState.Threads;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThreadsTest extends AppTestBase
{
	/**
	 * Builds a fresh Threads from the given conversations in order and writes it to app storage;
	 * open is an index into them, so save(1, a, b) leaves b open.
	 */
	static void save(int open, Conversation... conversations)
	{
		Threads threads = new Threads();
		threads.getConversations().addAll(Arrays.asList(conversations));
		threads.setOpenConversationIndex(open);
		threads.Save(app());
	}

	static List<ThreadListItem> rows(ThreadsActivity activity)
	{
		ListView list = (ListView)activity.findViewById(R.id.listThreads);
		// Makes Robolectric build the list's child views from its adapter, so the loop below finds
		// one ThreadListItem per conversation.
		shadowOf(list).populateItems();
		List<ThreadListItem> rows = new ArrayList<ThreadListItem>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add((ThreadListItem)list.getChildAt(i));
		return rows;
	}

	static List<String> titles(ThreadsActivity activity)
	{
		List<String> titles = new ArrayList<String>();
		for (ThreadListItem row : rows(activity))
			titles.add(row.getTitle());
		return titles;
	}

	static ThreadsActivity threadsActivity()
	{
		// Each call makes a new activity that reads whatever state is saved at that moment.
		return Robolectric.buildActivity(ThreadsActivity.class).setup().get();
	}

	@Test
	public void opensTheConversationSavedLastTime()
	{
		// Index 1 selects "Cats", so the launched screen shows that title and both of its messages
		// in order.
		save(1, conversation("Other", "Hi."), conversation("Cats", "I like cats.", "You like cats?"));
		ConversationActivity activity = launch();
		assertEquals("Cats", title(activity));
		assertEquals(Arrays.asList("I like cats.", "You like cats?"), texts(bubbles(activity)));
	}

	@Test
	public void startsFreshWithoutReadableState() throws Exception
	{
		ConversationActivity activity = launch();
		assertEquals("New Conversation", title(activity));
		assertTrue(bubbles(activity).isEmpty());

		// Mode 0 overwrites the state file with cut-off XML; the launch after it must still fall
		// back to an empty "New Conversation" rather than fail.
		FileOutputStream out = app().openFileOutput(Threads.STATE_FILE_NAME, 0);
		out.write("<threads><conversations>".getBytes());
		out.close();
		activity = launch();
		assertEquals("New Conversation", title(activity));
		assertTrue(bubbles(activity).isEmpty());
	}

	@Test
	public void threadsAndEditButtonsSaveAndOpenTheirScreens()
	{
		save(0, conversation("Cats", "I like cats."));
		ConversationActivity activity = launch();
		// The rename is only in memory; the asserts after each click show that both the Threads
		// and Edit buttons write the state before opening the next screen.
		activity.threads.getOpenConversation().setTitle("Dogs");
		click(activity, "Threads");
		assertEquals("Dogs", saved().getOpenConversation().getTitle());
		assertEquals(Arrays.asList("Dogs"), titles(next(activity, ThreadsActivity.class)));

		activity.threads.getOpenConversation().setTitle("Birds");
		click(activity, "Edit");
		assertEquals("Birds", saved().getOpenConversation().getTitle());
		next(activity, ConversationEditActivity.class);

		// The menu key leads to the same edit screen as the Edit button.
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		next(activity, ConversationEditActivity.class);
	}

	@Test
	public void listShowsEveryConversationWithTheOpenOneHighlighted()
	{
		ThreadsActivity empty = threadsActivity();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.noconversationstxt).getVisibility());
		assertTrue(rows(empty).isEmpty());

		Conversation first = conversation("First");
		// The row shows this start string exactly as set, in its conversationStart view.
		first.setConversationStart("02/03/2026 10:15");
		save(1, first, conversation("Second"));
		ThreadsActivity activity = threadsActivity();
		assertEquals(View.GONE, activity.findViewById(R.id.noconversationstxt).getVisibility());
		List<ThreadListItem> rows = rows(activity);
		assertEquals(Arrays.asList("First", "Second"), titles(activity));
		assertEquals("02/03/2026 10:15", ((TextView)rows.get(0).findViewById(R.id.conversationStart)).getText().toString());
		// The open conversation (index 1) gets color 0x33111111 and the other row gets 0.
		assertEquals(0, background(rows.get(0)));
		assertEquals(0x33111111, background(rows.get(1)));
	}

	static int background(ThreadListItem row)
	{
		// The cast holds only while the row's background view has a ColorDrawable background.
		return ((ColorDrawable)row.findViewById(R.id.tableBackground).getBackground()).getColor();
	}

	@Test
	public void newConversationsTakeFreeTitlesAndTheDefaultAvatar()
	{
		Threads threads = new Threads();
		threads.setDefaultAvatar(2);
		threads.Save(app());
		ThreadsActivity activity = threadsActivity();
		// Each new conversation takes the first free title: the bare title first, then suffixes 1
		// and 2. The third still takes default avatar 2, and the open index stays 0.
		click(activity, "New Conversation");
		click(activity, "New Conversation");
		click(activity, "New Conversation");
		assertEquals(View.GONE, activity.findViewById(R.id.noconversationstxt).getVisibility());
		assertEquals(Arrays.asList("New Conversation", "New Conversation 1", "New Conversation 2"), titles(activity));
		assertEquals(2, activity.threads.getConversations().get(2).getAvatar());
		assertEquals(0, activity.threads.getOpenConversationIndex());
	}

	@Test
	public void deleteKeepsAValidOpenConversation()
	{
		save(1, conversation("A"), conversation("B"), conversation("C"));
		ThreadsActivity activity = threadsActivity();
		// Deleting A, which sits before the open B, shifts the open index from 1 to 0, so it still
		// names B and the highlight moves to the first row.
		rows(activity).get(0).findViewById(R.id.threadDeleteBtn).performClick();
		assertEquals(Arrays.asList("B", "C"), titles(activity));
		assertEquals("B", activity.threads.getOpenConversation().getTitle());
		assertEquals(0x33111111, background(rows(activity).get(0)));

		// Deleting the open conversation itself must leave the remaining C open; deleting that one
		// leaves the list empty and shows the no-conversations text.
		rows(activity).get(0).findViewById(R.id.threadDeleteBtn).performClick();
		assertEquals(Arrays.asList("C"), titles(activity));
		assertTrue(activity.threads.getOpenConversation().isOpen());

		rows(activity).get(0).findViewById(R.id.threadDeleteBtn).performClick();
		assertTrue(rows(activity).isEmpty());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noconversationstxt).getVisibility());
	}

	@Test
	public void tappingARowOpensItsConversation()
	{
		save(0, conversation("A"), conversation("B", "Hello.", "Hi."));
		ConversationActivity launcher = launch();
		click(launcher, "Threads");
		ThreadsActivity activity = next(launcher, ThreadsActivity.class);
		rows(activity).get(1).performClick();
		assertEquals(1, saved().getOpenConversationIndex());
		ConversationActivity opened = next(activity, ConversationActivity.class);
		assertEquals("B", title(opened));
		assertEquals(Arrays.asList("Hello.", "Hi."), texts(bubbles(opened)));
	}

	@Test
	public void stateWrittenByOneActivityIsReadByANewOne()
	{
		// The controller is kept so the test can pause the activity; the activities built after
		// the pause see the deletion, so the state is written by the time pause returns.
		ActivityController<ThreadsActivity> controller = Robolectric.buildActivity(ThreadsActivity.class).setup();
		ThreadsActivity activity = controller.get();
		click(activity, "New Conversation");
		click(activity, "New Conversation");
		rows(activity).get(0).findViewById(R.id.threadDeleteBtn).performClick();
		controller.pause();
		assertEquals(Arrays.asList("New Conversation 1"), titles(threadsActivity()));
		assertEquals("New Conversation 1", title(launch()));

		// A save that fails part way keeps the state saved before it.
		Threads failing = saved();
		// Adding an entity whose fields are all null makes this Save fail part way. Save still
		// returns to the test, and the next activity lists what the earlier save wrote.
		failing.getOpenConversation().add(new ConversationEntity(null, ConversationEntity.ConversationSide.HUMAN, null, null));
		failing.Save(app());
		assertEquals(Arrays.asList("New Conversation 1"), titles(threadsActivity()));
	}
}
