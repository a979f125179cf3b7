/*
 * Lists the saved conversations loaded from disk and lets the user add, delete or open one. The
 * adapter wraps the list returned by the Threads object, so each add or remove on it is followed
 * by notifyDataSetChanged. Every row carries its Conversation as a view tag, which the delete and
 * navigate callbacks read back. The selection is saved before the conversation screen starts, and
 * everything is saved again in onPause.
 */
package com.melbezo.cleverbot;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melbezo.cleverbot.CustomComponents.ThreadListItem;
import com.melbezo.cleverbot.PersistentState.Conversation;
import com.melbezo.cleverbot.PersistentState.Threads;

import java.util.List;

public class ThreadsActivity extends FlurryBaseActivity implements ThreadListItem.ThreadListItemListenter {
	ListView threadsList;
	ThreadsAdaptor adapter;
	TextView noconversationstxt;
	Threads threads;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.threads);
        threadsList = (ListView)findViewById(R.id.listThreads);
        noconversationstxt = (TextView)findViewById(R.id.noconversationstxt);

        threads = Threads.FromDisk(this);

        // The adapter is given the list from threads, which the add and delete handlers below
        // change and then announce.
        adapter = new ThreadsAdaptor(this, threads.getConversations());

        threadsList.setAdapter(adapter);

        if (threads.getConversations().isEmpty())
        	noconversationstxt.setVisibility(View.VISIBLE);
        else
        	noconversationstxt.setVisibility(View.GONE);
    }

	public void btnNewThread_Click(View view) {
		Conversation newConversation = new Conversation();
		newConversation.setAvatar(threads.getDefaultAvatar());
		newConversation.setTitle(getNewTitle());
		threads.getConversations().add(newConversation);
		// The first conversation ever added becomes the open one.
		if (threads.getConversations().size()==1) {
			threads.setOpenConversation(newConversation);
		}
		adapter.notifyDataSetChanged();
		noconversationstxt.setVisibility(View.GONE);
		threadsList.invalidate();
	}

	/**
	 * Tries the base title, then numbered ones; with "New Conversation" and "New Conversation 1"
	 * taken it returns "New Conversation 2". The loop ends because the list is finite.
	 */
	private String getNewTitle() {
		String titleTest = "New Conversation";
		int count = 1;
		while (true) {
			boolean validTitle = true;
			for (int i=0; i<threads.getConversations().size(); i++) {
				if (threads.getConversations().get(i).getTitle().contentEquals(titleTest)) {
					validTitle = false;
					break;
				}
			}
			if (validTitle) {
				return titleTest;
			} else
				titleTest = "New Conversation "+Integer.toString(count++);
		}
	}

	@Override
	public void ThreadDelete(ThreadListItem itemToBeDeleted) {
		// Read before the removal so the open conversation can be reselected afterwards.
		Conversation current = threads.getOpenConversation();

		Conversation conv = (Conversation)itemToBeDeleted.getTag();

		threads.getConversations().remove(conv);
		// Deleting another conversation keeps the same one open; deleting the open one calls
		// Validate instead.
		if (conv!=current) {
			threads.setOpenConversation(current);
		} else
			threads.Validate();

		adapter.notifyDataSetChanged();
		// The empty message only appears here; it is hidden again by btnNewThread_Click.
		if (threads.getConversations().isEmpty())
        	noconversationstxt.setVisibility(View.VISIBLE);
	}

	@Override
	public void Navigate(ThreadListItem itemClicked) {
		threads.setOpenConversation((Conversation)itemClicked.getTag());
		threads.Save(this);
		Intent intent = new Intent(this, ConversationActivity.class);
		startActivity(intent);
	}

	public class ThreadsAdaptor extends ArrayAdapter<Conversation> {
		ThreadsActivity context;
	     public ThreadsAdaptor(ThreadsActivity context, List<Conversation> values) {
	         super(context, R.layout.threadlistitem, values);
	         this.context=context;
	     }

	     @Override
	     public View getView(int position, View convertView, ViewGroup parent) {
	         Conversation data = getItem(position);

	         // Reused rows are refilled in full, including tag, listener and selection, so no
	         // state leaks from the row's previous conversation.
	         if (convertView == null) {
	        	 convertView = new ThreadListItem(this.context, null);
	         }

	         ((ThreadListItem)convertView).setTitle(data.getTitle());
	         ((ThreadListItem)convertView).setConversationStart(data.getConversationStart());
	         // ThreadDelete and Navigate recover the Conversation from this tag.
	         convertView.setTag(data);
	         ((ThreadListItem)convertView).setEventsListener(context);
	         convertView.setClickable(true);
	         ((ThreadListItem)convertView).setIsSelected(data.isOpen());

	         return convertView;
	     }
	 }

	@Override
	protected void onPause() {
		super.onPause();
		threads.Save(this);
	}
}
