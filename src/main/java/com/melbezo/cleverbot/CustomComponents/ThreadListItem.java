/*
 * A list row for one saved conversation that inflates a title, a start text, a background row and
 * a delete button into itself. It forwards two events to one listener: the delete button calls
 * ThreadDelete, and a tap anywhere else on the row calls Navigate. Both events are dropped while
 * no listener is set. Selection shows as a tint on the background row.
 */
package com.melbezo.cleverbot.CustomComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melbezo.cleverbot.R;

public class ThreadListItem extends TableLayout implements View.OnClickListener {
	TextView title; 
	TextView conversationStart;
	TableRow tableBackground;
	ThreadListItemListenter eventsListener;
	
	public ThreadListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.threadlistitem, this);
		
		title = (TextView)findViewById(R.id.title);
		conversationStart = (TextView)findViewById(R.id.conversationStart);
		tableBackground = (TableRow)findViewById(R.id.tableBackground);
		ImageButton delete = (ImageButton)findViewById(R.id.threadDeleteBtn);
		delete.setOnClickListener(this);
		// Captured because inside the anonymous listener this refers to the listener, not the row.
		final ThreadListItem item = this;
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (eventsListener!=null)
					eventsListener.Navigate(item);
			}
		});
	}

	public String getTitle() { return title.getText().toString(); }
	public void setTitle(String title) { this.title.setText(title); }
	public void setEventsListener(ThreadListItemListenter eventsListener) { this.eventsListener = eventsListener; }
	public void setConversationStart(String conversationStart) { this.conversationStart.setText(conversationStart); }

	public void setIsSelected(boolean isSelected) {
		if (isSelected) {
			// A translucent dark tint when selected; 0 is fully transparent, which clears it.
			tableBackground.setBackgroundColor(0x33111111);
		} else
			tableBackground.setBackgroundColor(0);
	}

	@Override
	public void onClick(View view) {
		if (eventsListener!=null)
			eventsListener.ThreadDelete(this);
	}
	
	public interface ThreadListItemListenter {
		public void ThreadDelete(ThreadListItem itemToBeDeleted);
		public void Navigate(ThreadListItem itemClicked);
	}
}
