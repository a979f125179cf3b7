/*
 * Walks from launch to the edit screen and back. State is saved with one untitled conversation and
 * default settings, and the test checks the defaults the form shows. It then changes the name, bot
 * colour, avatar and speech output, saves, and checks both the values read back from disk and the
 * conversation screen that Save starts. Settings left untouched must keep their values.
 */
package com.melbezo.cleverbot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.melbezo.cleverbot.CustomComponents.ConversationItem;
import com.melbezo.cleverbot.PersistentState.Conversation;
import com.melbezo.cleverbot.PersistentState.ConversationEntity;
import com.melbezo.cleverbot.PersistentState.Threads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EditTest extends AppTestBase
{
	@Test
	public void editScreenSavesTheConversationAndSettings()
	{
		// The conversation gets no title or codes, so the form shows whatever the defaults give.
		Threads threads = new Threads();
		Conversation conversation = new Conversation();
		conversation.add(new ConversationEntity("Hi.", ConversationEntity.ConversationSide.HUMAN, null, null));
		conversation.add(new ConversationEntity("Hello.", ConversationEntity.ConversationSide.CLEVERBOT, "happy", "sad"));
		threads.getConversations().add(conversation);
		threads.Save(app());
		ConversationActivity activity = launch();
		click(activity, "Edit");
		ConversationEditActivity edit = next(activity, ConversationEditActivity.class);

		EditText name = (EditText)edit.findViewById(R.id.nameEdit);
		assertEquals("New Conversation", name.getText().toString());
		// Defaults: bot Yellow (code 1), user Blue (code 7), no avatar, sounds and auto-submit on,
		// speech output off.
		assertEquals("Yellow", ((TextView)edit.findViewById(R.id.cleverbotColourName)).getText().toString());
		assertEquals("Blue", ((TextView)edit.findViewById(R.id.yourColourName)).getText().toString());
		assertEquals(R.id.radio_none, ((RadioGroup)edit.findViewById(R.id.radio_group_avatar)).getCheckedRadioButtonId());
		assertTrue(((CheckBox)edit.findViewById(R.id.enableSoundCheckBox)).isChecked());
		assertTrue(((CheckBox)edit.findViewById(R.id.enableAutosubmitCheckBox)).isChecked());
		assertFalse(((CheckBox)edit.findViewById(R.id.enableTTSCheckBox)).isChecked());

		name.setText("Pets");
		edit.findViewById(R.id.cleverbotColour).performClick();
		// The picker's rows live in the dialog's own view, not in the edit screen.
		TableLayout colours = (TableLayout)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.listColours);
		assertEquals(10, colours.getChildCount());
		// Row 4 is code 5, which the swatch names "Purple".
		colours.getChildAt(4).performClick();
		assertEquals("Purple", ((TextView)edit.findViewById(R.id.cleverbotColourName)).getText().toString());
		edit.findViewById(R.id.radio_harry).performClick();
		edit.findViewById(R.id.enableTTSCheckBox).performClick();
		click(edit, "Save");

		Threads saved = saved();
		assertEquals("Pets", saved.getOpenConversation().getTitle());
		// The changed name marks the conversation as named.
		assertTrue(saved.getOpenConversation().hasBeenNamed());
		assertEquals(5, saved.getOpenConversation().getBotColourCode());
		// The user colour was not touched and stays 7.
		assertEquals(7, saved.getOpenConversation().getYourColourCode());
		assertEquals(2, saved.getOpenConversation().getAvatar());
		// The avatar chosen for the conversation is also stored as the default.
		assertEquals(2, saved.getDefaultAvatar());
		assertTrue(saved.isTTSEnabled());
		assertTrue(saved.isSoundsEnabled());

		// Peeks without removing the intent, so next() can still take it.
		assertTrue((shadowOf(edit).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		ConversationActivity shown = next(edit, ConversationActivity.class);
		assertEquals("Pets", title(shown));
		assertEquals(ConversationItem.purple_color, bubbles(shown).get(1).getCurrentTextColor());
		View bubble = ((ViewGroup)shown.findViewById(R.id.listConversation)).getChildAt(1);
		// The bot message saved with "sad" now shows the avatar 2 face, avatar_h_sad_f.
		assertEquals("avatar_h_sad_f", name(((ImageView)bubble.findViewById(R.id.emotionIcon)).getDrawable()));
		assertTrue(shown.threads.isTTSEnabled());
	}
}
