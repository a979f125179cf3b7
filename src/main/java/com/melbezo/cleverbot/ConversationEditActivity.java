/*
 * Loads the saved Threads state, takes its open conversation and fills the form with that
 * conversation's title, two colour codes and avatar, plus three settings kept on Threads for the
 * whole app. Colour picking runs in a dialog that changes only the two colour-code fields and
 * redraws the swatches through showColours. Nothing is stored until btnSave_Click copies the form
 * back into the conversation and Threads, saves to disk and reopens the conversation screen.
 * Colour codes are 1-based and index the colours and colourNames arrays minus one, so they must
 * stay within 1..10.
 */
package com.melbezo.cleverbot;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.melbezo.cleverbot.CustomComponents.ColourDisplay;
import com.melbezo.cleverbot.CustomComponents.ConversationItem;
import com.melbezo.cleverbot.PersistentState.Conversation;
import com.melbezo.cleverbot.PersistentState.Threads;

/**
 * Edits the open conversation (name, bubble colours, avatar) and the app's settings. Save stores
 * them and shows the conversation again.
 */
public class ConversationEditActivity extends FlurryBaseActivity
{
	/**
	 * Indexed by colourCode-1, in ConversationItem's order.
	 */
	private static final int[] colours = new int[]{ConversationItem.yellow_color, ConversationItem.orange_color, ConversationItem.red_color,
			ConversationItem.pink_color, ConversationItem.purple_color, ConversationItem.navy_color, ConversationItem.blue_color,
			ConversationItem.teal_color, ConversationItem.forest_color, ConversationItem.grass_color};

	/**
	 * The whole saved state, read from disk in onCreate; btnSave_Click writes its changes through
	 * this object's Save.
	 */
	Threads threads;

	/**
	 * Taken from threads in onCreate and changed only in btnSave_Click, just before threads is
	 * saved.
	 */
	Conversation conversation;

	/**
	 * Read from R.array.colors and indexed like colours; the edit test sees index 0 as "Yellow"
	 * and index 4 as "Purple".
	 */
	String[] colourNames;

	/**
	 * Working copy of the bot's 1-based colour code; the picker changes it, and it reaches the
	 * conversation only on Save, so leaving without saving drops the choice.
	 */
	int botColourCode;

	/**
	 * Working copy of the user's colour code, with the same rules as botColourCode.
	 */
	int yourColourCode;

	/**
	 * Form views, looked up once in onCreate after setContentView has built them.
	 */
	EditText nameEdit;

	RadioGroup avatarGroup;

	CheckBox enableSoundCheckBox;

	CheckBox enableAutosubmitCheckBox;

	CheckBox enableTTSCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because Android rejects a window feature requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conversationedit);

		threads = Threads.FromDisk(this);
		// Runs before getOpenConversation, whose result is used below with no null check.
		threads.AssureDefaultConversationExists();
		conversation = threads.getOpenConversation();
		colourNames = getResources().getStringArray(R.array.colors);

		nameEdit = (EditText)findViewById(R.id.nameEdit);
		avatarGroup = (RadioGroup)findViewById(R.id.radio_group_avatar);
		enableSoundCheckBox = (CheckBox)findViewById(R.id.enableSoundCheckBox);
		enableAutosubmitCheckBox = (CheckBox)findViewById(R.id.enableAutosubmitCheckBox);
		enableTTSCheckBox = (CheckBox)findViewById(R.id.enableTTSCheckBox);

		nameEdit.setText(conversation.getTitle());
		botColourCode = conversation.getBotColourCode();
		yourColourCode = conversation.getYourColourCode();
		// Called only after both codes are set, since it reads them.
		showColours();
		int avatar = conversation.getAvatar();
		// Avatar 1 checks radio_ella, 2 checks radio_harry, and any other value, such as 0, checks
		// radio_none.
		avatarGroup.check(avatar == 1 ? R.id.radio_ella : avatar == 2 ? R.id.radio_harry : R.id.radio_none);
		enableSoundCheckBox.setChecked(threads.isSoundsEnabled());
		enableAutosubmitCheckBox.setChecked(threads.getAutoSubmitOnSpeech());
		enableTTSCheckBox.setChecked(threads.isTTSEnabled());
	}

	private void showColours()
	{
		// Code 5 gives colours[4] and colourNames[4], purple; a code of 0 or above 10 throws
		// ArrayIndexOutOfBoundsException.
		findViewById(R.id.cleverbotColour).setBackgroundColor(colours[botColourCode - 1]);
		((TextView)findViewById(R.id.cleverbotColourName)).setText(colourNames[botColourCode - 1]);
		findViewById(R.id.yourColour).setBackgroundColor(colours[yourColourCode - 1]);
		((TextView)findViewById(R.id.yourColourName)).setText(colourNames[yourColourCode - 1]);
	}

	public void cleverbotColour_Click(View v)
	{
		// Click handler taking the clicked View; the edit test's click on cleverbotColour opens
		// the picker this way.
		pickColour(true);
	}

	public void yourColour_Click(View v)
	{
		pickColour(false);
	}

	/**
	 * Shows the ten colours; tapping one sets the bot's or the user's colour code.
	 */
	private void pickColour(final boolean forBot)
	{
		View picker = getLayoutInflater().inflate(R.layout.colourpicker, null);
		TableLayout listColours = (TableLayout)picker.findViewById(R.id.listColours);
		// Created before the rows so that each row's listener can dismiss it.
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(picker).create();
		for (int i = 0; i < colours.length; i++)
		{
			// A final per-row copy of i + 1, since the listener cannot capture the changing loop
			// variable; row 4 gives code 5.
			final int colourCode = i + 1;
			ColourDisplay row = new ColourDisplay(this);
			row.setColour(colours[i]);
			row.setColourName(colourNames[i]);
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (forBot)
						botColourCode = colourCode;
					else
						yourColourCode = colourCode;
					// Redraws the swatches before closing, so the screen shows the new choice at
					// once.
					showColours();
					dialog.dismiss();
				}
			});
			listColours.addView(row);
		}
		dialog.show();
	}

	public void btnSave_Click(View v)
	{
		String name = nameEdit.getText().toString();
		// Marks the conversation as named only if the text changed, so saving an unchanged name
		// leaves the title free to come from the first reply.
		if (!name.equals(conversation.getTitle()))
		{
			conversation.setTitle(name);
			conversation.setHasBeenNamed(true);
		}
		conversation.setBotColourCode(botColourCode);
		conversation.setYourColourCode(yourColourCode);
		int checked = avatarGroup.getCheckedRadioButtonId();
		// Reverses the onCreate mapping; no checked button (-1) gives 0.
		int avatar = checked == R.id.radio_ella ? 1 : checked == R.id.radio_harry ? 2 : 0;
		conversation.setAvatar(avatar);
		// The chosen avatar also becomes the default stored on threads.
		threads.setDefaultAvatar(avatar);
		threads.setSoundsEnabled(enableSoundCheckBox.isChecked());
		threads.setAutoSubmitOnSpeech(enableAutosubmitCheckBox.isChecked());
		threads.setTTSEnabled(enableTTSCheckBox.isChecked());
		// Saved before the conversation screen starts, so that screen loads the new values from
		// disk.
		threads.Save(this);

		// CLEAR_TOP replaces the conversation screen below, so its old state is not saved back.
		Intent myIntent = new Intent(this, ConversationActivity.class);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(myIntent);
		// Closes the editor so it is not left behind the reopened screen.
		finish();
	}
}
