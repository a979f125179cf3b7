/*
 * A chat bubble row for one message. The constructor inflates the layout, aligns the row left for
 * the bot or right for the user, shows the avatar frame only for the bot, and picks a bubble
 * drawable and text colour from a colour code of 1 to 10. setEmotion loads emotion and reaction
 * icons into the avatar and can start the reaction fade. Tapping the avatar toggles between a
 * small and a large avatar when resizing is allowed, asks the owning activity to scroll to the
 * bottom when this row is flagged as the bottom one, and always replays the fade.
 */
package com.melbezo.cleverbot.CustomComponents;

import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melbezo.cleverbot.CleverbotEmotionHelpers;
import com.melbezo.cleverbot.ConversationActivity;
import com.melbezo.cleverbot.R;

public class ConversationItem extends LinearLayout implements View.OnClickListener {
	ConversationActivity context;
	TextView conversationText;
	ImageView emotionView;
	ImageView reactionView;
	View avatar_frame;
	private boolean isBig=false;
	public boolean isBottom=false;
	public static final int yellow_color = 0xFFFF7F00;
	public static final int orange_color = 0xFFFC6727;
	public static final int red_color = 0xFFFC3F2A;
	public static final int pink_color = 0xFFE73289;
	public static final int purple_color = 0xFF6232E5;
	public static final int navy_color = 0xFF2D37EF;
	public static final int blue_color = 0xFF0053FF;
	public static final int teal_color = 0xFF0B98CB;
	public static final int forest_color = 0xFF2AA032;
	public static final int grass_color = 0xFF609809;
	/**
	 * Indexed by colourCode-1, so the order here must match cases 1 to 10 of the bubble lookups
	 * below.
	 */
	private int[] textColours = new int[]{yellow_color, orange_color, red_color, pink_color, purple_color
			, navy_color, blue_color, teal_color, forest_color, grass_color};
	/**
	 * Cleared by disableResizable; after that a tap only replays the reaction animation.
	 */
	boolean isResizable=true;
	String emotion;
	String reaction;
	Drawable emotionIcon;
	Drawable reactionIcon;

	public ConversationItem(ConversationActivity context, boolean isBot, int colourCode) {
		super(context);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.conversationitem, this);

		conversationText = (TextView)findViewById(R.id.conversationText);
		emotionView = (ImageView)findViewById(R.id.emotionIcon);
		reactionView = (ImageView)findViewById(R.id.reactionIcon);
		avatar_frame = findViewById(R.id.avatar_frame);
		
		//Sort the alignment of the control
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (isBot)
			params.gravity=Gravity.LEFT;
		else
			params.gravity=Gravity.RIGHT;
		this.setLayoutParams(params);

		avatar_frame.setVisibility(isBot?View.VISIBLE:View.GONE);
		// The row handles its own avatar taps through onClick below.
		avatar_frame.setOnClickListener(this);
		
		//Bubble colours
		int bubbleId;
		// Codes outside 1 to 10 get the red bubble from these lookups, while the text colour
		// lookup below accepts only 1 to 10.
		if (isBot)
			bubbleId = getBotBubbleIdentifier(colourCode);
		else
			bubbleId = getYourBubbleIdentifier(colourCode);

		Drawable bubble = getResources().getDrawable(bubbleId);
		conversationText.setBackgroundDrawable(bubble);
		conversationText.setTextColor(getTextColorInt(colourCode));
	}

	public void setText(String text) {
		conversationText.setText(text);
	}

	public void setEmotion(String emotion, String reaction, int avatar, boolean animated) {
		this.reaction = reaction;
		this.emotion = emotion;

		// A null name leaves the icon from an earlier call in the field, and that icon is still
		// put on the view below.
		if (emotion!=null)
			emotionIcon = CleverbotEmotionHelpers.drawableFromEmotion(getContext(), emotion, avatar);
		if (reaction!=null)
			reactionIcon = CleverbotEmotionHelpers.drawableFromEmotion(getContext(), reaction, avatar);

		// An avatar of 0 hides the whole frame and skips both the icons and the animation.
		if (avatar==0) {
			avatar_frame.setVisibility(View.GONE);
		} else {
			emotionView.setImageDrawable(emotionIcon);
			reactionView.setImageDrawable(reactionIcon);
			if (animated)
				startAnimation();
		}
	}

	int getBotBubbleIdentifier(int colourCode) {
		switch(colourCode) {
		case 1:return R.drawable.bubble_bot_yellow; //Yellow
		case 2:return R.drawable.bubble_bot_orange; //Orange
		case 3:return R.drawable.bubble_bot_red; //Default red
		case 4:return R.drawable.bubble_bot_pink; //pink
		case 5:return R.drawable.bubble_bot_purple; //purple
		case 6:return R.drawable.bubble_bot_navy; //navy
		case 7:return R.drawable.bubble_bot_blue; //blue
		case 8:return R.drawable.bubble_bot_teal; //teal
		case 9:return R.drawable.bubble_bot_forest; //Dark green
		case 10:return R.drawable.bubble_bot_grass; //green
		}
		return R.drawable.bubble_bot_red;
	}

	int getYourBubbleIdentifier(int colourCode) {
		switch(colourCode) {
		case 1:return R.drawable.bubble_you_yellow; //Yellow
		case 2:return R.drawable.bubble_you_orange; //Orange
		case 3:return R.drawable.bubble_you_red; //Default red
		case 4:return R.drawable.bubble_you_pink; //pink
		case 5:return R.drawable.bubble_you_purple; //purple
		case 6:return R.drawable.bubble_you_navy; //navy
		case 7:return R.drawable.bubble_you_blue; //blue
		case 8:return R.drawable.bubble_you_teal; //teal
		case 9:return R.drawable.bubble_you_forest; //Dark green
		case 10:return R.drawable.bubble_you_grass; //green
		}
		return R.drawable.bubble_you_red;
	}

	private int getTextColorInt(int colourCode) {
		// For example, colourCode 3 reads index 2, which is red_color, matching the red bubble of
		// case 3.
		return textColours[colourCode-1];
	}

	/**
	 * Restarts at full opacity on every call, so a tap during a running fade makes the icon
	 * visible again, while the earlier timers keep running.
	 */
	private void startAnimation() {
		reactionView.setVisibility(View.VISIBLE);
		reactionView.setAlpha(255);
		//Show the reaction for 2.5 seconds, then fade it out over 300 ms
		new CountDownTimer(2500, 2500) {
			@Override
			public void onFinish() {
				new CountDownTimer(300, 50) {
					@Override
					public void onFinish() {
						reactionView.setVisibility(View.INVISIBLE);
					}
					@Override
					public void onTick(long millisUntilFinished) {
						//Remaining fraction of the fade (0-1), scaled to an alpha of 0-255
						double fraction = millisUntilFinished/300.0;
						reactionView.setAlpha((int)(255.0*fraction));
					}
				}.start();

			}
			@Override
			public void onTick(long millisUntilFinished) {}
		}.start();
	}

	public void setBig(boolean isBig) {
		// Only acts when the size actually changes; the small size is 52 by 66.6 dp and the large
		// is 100 by 128 dp, with one params object shared by both icons.
		if (this.isBig!=isBig)
			if (!isBig) {
				this.isBig=false; 
				FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(52), dp(66.6));
				LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(dp(52), dp(66.6));
				frameParams.gravity=Gravity.BOTTOM;
				avatar_frame.setLayoutParams(frameParams);
				emotionView.setLayoutParams(iconParams);
				reactionView.setLayoutParams(iconParams);
			} else {
				this.isBig=true;
				FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(100), dp(128));
				LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(dp(100), dp(128));
				frameParams.gravity=Gravity.BOTTOM;
				avatar_frame.setLayoutParams(frameParams);
				emotionView.setLayoutParams(iconParams);
				reactionView.setLayoutParams(iconParams);
			}
	}

	@Override
	public void onClick(View view) {
		if (isResizable) {
			setBig(!isBig);
			// isBottom is set from outside; the scroll keeps the last message in view after the
			// avatar grows.
			if (isBottom)
				context.scrollToBottom();
		}
		startAnimation();
	}
	
	public void useLargeMargins() {
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Only a 10 dp right margin; a later setBig that changes size replaces these params and
		// drops the margin.
		lp.setMargins(dp(0), dp(0), dp(10), dp(0));
		avatar_frame.setLayoutParams(lp);
	}

	public void disableResizable() {
		isResizable=false;
	}

	/**
	 * Multiplies by screen density and truncates, so 66.6 at density 1.5 gives 99.9 and returns
	 * 99.
	 */
	private int dp(double dip) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int)(dip * scale);
    }
}
