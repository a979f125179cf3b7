package com.melbezo.cleverbot;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.gp.CleverbotWebAPI.CleverbotClientAPI;
import com.melbezo.cleverbot.CustomComponents.ConversationItem;
import com.melbezo.cleverbot.PersistentState.Conversation;
import com.melbezo.cleverbot.PersistentState.ConversationEntity;
import com.melbezo.cleverbot.PersistentState.Threads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConversationActivity extends FlurryBaseActivity implements CleverbotClientAPI.CleverbotClientAPIListenter, TextToSpeech.OnInitListener
{
	private static final int MAX_TRIES = 3;
	/**
	 * This must match the check in onActivityResult.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1000;
	public final static String STATE_FILENAME = "state.xml";
	
	boolean hasNavigatedAway = false;
	
	EditText textBox;

	TextView titleTxt;
	
	LinearLayout listView;
	
	ScrollView scroller;
	
	Button btnPost;
	
	Button btnSpeech;
	
	Threads threads = new Threads();
	
	ConversationEntity.ConversationSide currentSide = ConversationEntity.ConversationSide.HUMAN;
	
	CleverbotClientAPI client = new CleverbotClientAPI(this);
	
	SoundPool soundPool;
	    	
	int botSoundId;
	
	int yourSoundId;
	
	TextToSpeech tts;
	
	boolean loaded = false;
	
	ProgressBar progressbar;
	
	int cleverbotAttemptCounter = 0;  
	
	//LIFECYCLE
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");
				
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		listView = (LinearLayout) findViewById(R.id.listConversation);
		scroller = (ScrollView)findViewById(R.id.scroller);

		titleTxt = (TextView)findViewById(R.id.titleTxt);
		textBox = (EditText)findViewById(R.id.txtBxMessage);
		textBox.setImeActionLabel("Send", KeyEvent.KEYCODE_ENTER);
		btnPost = (Button)findViewById(R.id.btnPost);
		btnSpeech = (Button)findViewById(R.id.btnSpeech);
		
		progressbar = (ProgressBar)findViewById(R.id.progressbar);
		threads = Threads.FromDisk(this);
		// This runs before RefreshConversationUI, which reads the open conversation's messages and
		// title.
		threads.AssureDefaultConversationExists();
		
		RefreshConversationUI();
		
		textBox.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
		    @Override
		    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) 
		    {
		        // KEYCODE_ENTER matches the action id given to setImeActionLabel above.
		        if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == KeyEvent.KEYCODE_ENTER)
		        {
		            // A hardware Enter fires both DOWN and UP, and an IME action arrives with a
		            // null event. Acting only on these posts the message once.
		            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
		            {
		            	btnPost_Click(null);
		            }
		        }
		        // The action is always consumed, so the keyboard does no default handling of
		        // Enter.
		        return true;
		    }
		});
		
		// Hardware volume keys then adjust the notification stream, the same one the SoundPool
		// plays on.
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
				
		// At most 10 sounds play at once.
		soundPool = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 0);
		
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
		{
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) 
			{
				// This is set when whichever sample finishes first completes, not both, and the
				// load status is not checked.
				loaded = true;
			}
		});		
		botSoundId = soundPool.load(this, R.raw.cleverbot_receive, 1);
		yourSoundId = soundPool.load(this, R.raw.cleverbot_send, 1);  
        
		tts = new TextToSpeech(this, this); 
		
		final View activityRootView = findViewById(R.id.activityRoot);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
		new ViewTreeObserver.OnGlobalLayoutListener() 
		{
		@Override
		public void onGlobalLayout() 
		{
			//scroll to the bottom when the soft keyboard appears
			scroller.post(new Runnable() {					
				@Override
				public void run() {
					Rect r = new Rect();
					activityRootView.getWindowVisibleDisplayFrame(r);
					// This is the root height minus the visible frame height. For example, 1920 -
					// 1100 = 820 raw pixels, which is more than 100, so it scrolls.
					int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
					if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
						scroller.fullScroll(View.FOCUS_DOWN);
					}
				}
			}); 
		}
		});
	}
		
	//BUTTON CLICKS	
	//event handler for the edit button
	public void btnEdit_Click(View v)
	{
		threads.Save(this);
		// This flag suppresses the network error dialog once the user has left this screen.
		hasNavigatedAway = true;
		//navigate to the ConversationEditActivity
		Intent myIntent = new Intent(this, ConversationEditActivity.class);
    	startActivity(myIntent); 
	}
	
	//button clicks
	public void btnSpeech_Click(View v)
	{
		startVoiceRecognitionActivity();
	}
	
	public void btnPost_Click(View v) 
	{
	   //check it is not already ClverBot's turn
	   if (currentSide != ConversationEntity.ConversationSide.CLEVERBOT)
	   {
		   //read in the string from the test box control
	       String newMessage = textBox.getText().toString(); 
	    	   
	       //if we have new data then add it to the listview
	       if (!newMessage.equals(""))
	       { 
	    	   // Adding the message flips the side to CLEVERBOT before the request goes out.
	    	   AddMessageToConversation(newMessage);
	    	   client.sendMessage(newMessage);    		   
	    	   // Input stays disabled until CleverbotResponse enables it again.
	    	   setTypeEnabled(false);
	    	   progressbar.setVisibility(View.VISIBLE);	
	       }
	   }
	}
	
	public void btnThreads_Click(View v)
	{
		threads.Save(this);
		hasNavigatedAway = true;
		//navigate to the ThreadsActivity
		Intent myIntent = new Intent(this, ThreadsActivity.class);
    	startActivity(myIntent); 
	}
	
    //UI METHODS
	private void RefreshConversationUI()
	{
		//remove the children to avoid duplication 
		listView.removeAllViews(); 
		
		if (threads != null) 
		{
			Conversation conversation = threads.getOpenConversation();
			if (conversation != null)
			{
				//populate the listview with the conversation entities
				for (int i = 0; i < conversation.getMessages().size(); i++) 
				{
					ConversationEntity item = threads.getOpenConversation().getMessages().get(i);
					ConversationItem newItem = GetConversationEntityView(item, (i + 1) == conversation.getMessages().size());
					if ((i + 1) == conversation.getMessages().size())
					{
						newItem.isBottom = true;
					}
					listView.addView(newItem);
				}
			}
			
			//show the conversation title
			titleTxt.setText(threads.getOpenConversation().getTitle());

			//force the scroller to go down the bottom
			scroller.post(new Runnable() {					
				@Override
				public void run() {
					scroller.fullScroll(View.FOCUS_DOWN);
				}
			});
		}
	}
	
	//UI METHODS
	private void setTypeEnabled(boolean enabled)
	{  
		textBox.setEnabled(enabled);
		btnPost.setEnabled(enabled);
		btnSpeech.setEnabled(enabled);
	}
	
	private void PlayBot()
	{
		if (loaded)
		{
			soundPool.play(botSoundId, 1, 1, 1, 0, 1f);
		}
	}
	
	private void PlayYou()
	{
		if (loaded)
		{
			soundPool.play(yourSoundId, 1, 1, 1, 0, 1f);
		}
	}
	
	private void AddMessageToConversation(String message)
	{
		AddMessageToConversation(message, null, null);		
	}
	
	private void AddMessageToConversation(String message, String reaction, String emotion)
	{
		// For example, "hi" becomes "Hi." after the capitalisation below. That step needs a
		// message of at least one character.
		if (!message.endsWith(".") && !message.endsWith("!") && !message.endsWith("?"))
		{
			message += ".";
		}
		message = message.substring(0, 1).toUpperCase() + message.substring(1); 
		ConversationEntity newEntity = new ConversationEntity(message, currentSide, reaction, emotion); 
		
		//if this is the first entity by the reader then we can give a title to our conversation
		if (threads.getOpenConversation().getMessages().size() == 1 && !threads.getOpenConversation().hasBeenNamed())	 
		{  
			threads.getOpenConversation().setTitle(message); 
			titleTxt.setText(message);
		}
		
		//add to the conversation object
		threads.getOpenConversation().add(newEntity);
		
		//remove the bottom wat of any other items
		for (int i = 0; i < listView.getChildCount(); i++ ) 
		{
			ConversationItem item = (ConversationItem)listView.getChildAt(i);
			item.isBottom = false; 
		}
		
		//add to the listview 
		ConversationItem view = GetConversationEntityView(newEntity, true);
		view.isBottom = true;
		listView.addView(view);
		
		if (threads.isSoundsEnabled())
		{
			if (currentSide == ConversationEntity.ConversationSide.HUMAN) 
			{  
				PlayYou();
			}
			else 
			{ 
				if (threads.isTTSEnabled())
				{ 
                    // match the media volume to the notification volume
					AudioManager amanager = (AudioManager)getSystemService(AUDIO_SERVICE);    	 	
                    // TTS plays on the music stream, so its volume is set to the notification
                    // level the sounds and volume keys use.
                    int currentVolumeLevel = amanager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                    amanager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolumeLevel, 0);
                    // QUEUE_FLUSH drops any earlier reply still being spoken.
                    tts.speak(message, TextToSpeech.QUEUE_FLUSH, null); 
				}
				else
				{
					PlayBot();
				}
			}
		} 
		
		//flip onto the next user				
		switchSide();
		// The threads are saved after every message.
		threads.Save(this);
		scrollToBottom();
	}
	
	private ConversationItem GetConversationEntityView(ConversationEntity conversationEntity, boolean animate)
	{
		//calculate the background colour of the item
		boolean isOther = conversationEntity.getSide() == ConversationEntity.ConversationSide.CLEVERBOT;
		int colour = isOther ? threads.getOpenConversation().getBotColourCode() : threads.getOpenConversation().getYourColourCode();
		ConversationItem conversationItem = new ConversationItem(this, isOther, colour); 
		conversationItem.setText(conversationEntity.getSentence());
		conversationItem.setEmotion(conversationEntity.getEmotion(), conversationEntity.getReaction(), threads.getOpenConversation().getAvatar(), animate);
		if (isTablet())
		{
			conversationItem.setBig(true);
			conversationItem.useLargeMargins();
			conversationItem.disableResizable();
		}
		return conversationItem;
	}
	
	public boolean isTablet()
	{
		// The mask keeps only the size bits, so both large and xlarge screens count as tablets.
		int screenSize = getResources().getConfiguration().screenLayout &
		        Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public void startVoiceRecognitionActivity()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "speak!");
		
		//if the native Android voice recognition service is available 
		if (isCallable(intent))
		{
			startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
		}
		else
		{
			new AlertDialog.Builder(this)
			.setTitle("Voice Recognition Unavailable")
			.setMessage("Your phone doesn't appear to have a voice recognition service installed. Please type your message instead.")
			.setNeutralButton("OK", null)
			.show();
		}		
	}
	  
	//HELPER METHODS
	public void scrollToBottom()
	{
		scroller.post(new Runnable() {					
			@Override
			public void run() {
				scroller.fullScroll(View.FOCUS_DOWN);
			}
		});
	}
	
	private void switchSide()
	{
		//switch players 
		if (currentSide == ConversationEntity.ConversationSide.HUMAN)
		{
			currentSide = ConversationEntity.ConversationSide.CLEVERBOT;
		}
		else
		{
			currentSide = ConversationEntity.ConversationSide.HUMAN;
		}
	}
	
	private int dp(int dipValue)
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The result is truncated. For example, 10 dp at density 1.5 gives 15 px.
		return (int)(dipValue * metrics.density);
	}
	
	private boolean isCallable(Intent intent)
	{
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// An empty list means no recognizer is installed, so the caller shows a dialog instead of
		// starting the intent.
		return list.size() > 0;
	}
	
	//IMPLEMENT COMMS
	@Override
	public void CleverbotResponse(CleverbotClientAPI sender, String message, String reaction, String emotion) 
	{
		if (message != null)  
		{  
            AddMessageToConversation(message, reaction, emotion);
			setTypeEnabled(true);
        	 //clear the editor                    	 
            textBox.setText("");
            //stop the spinny
            progressbar.setVisibility(View.GONE);
            //reset cleverbot attempt counter
            cleverbotAttemptCounter = 0;

            //store the session id for thread
           	threads.getOpenConversation().setSessionID(client.getSessionid());
		}
		else //network connectivity error try switching server and trying again 
		{
			// A null reply means the request failed. Each failure switches server and resends the
			// user's message, still in the text box, until the counter reaches MAX_TRIES, so with 3
			// there are four requests in all before the error dialog.
			if (cleverbotAttemptCounter < MAX_TRIES)
		    {
			   client.switchServer();
			   client.sendMessage(textBox.getText().toString());
			   cleverbotAttemptCounter++;
		    }
		    else  //report an error 
		    {
		       // The dialog is only shown while this screen is still in front, because it is bound
		       // to this activity's window.
		       if (!this.isFinishing() && !hasNavigatedAway)
		       {
			       new AlertDialog.Builder(this)
					.setTitle("Network Error")
					.setMessage("Cleverbot requires internet connectivity to run")
					.setNeutralButton("OK", null)
					.show();
		       }
		
		    	   setTypeEnabled(true);
		    	   //clear the editor                    	 
		           textBox.setText("");
		    	   // No bot message was added to flip the turn back, so the side is reset here to
		    	   // let the user type again.
		    	   currentSide = ConversationEntity.ConversationSide.HUMAN;   
		    	   //stop the spinny
		           progressbar.setVisibility(View.GONE);
		           //reset cleverbot attempt counter
		           cleverbotAttemptCounter = 0;
		    }
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled recognitions leave the text box untouched.
		if (resultCode != RESULT_CANCELED)
		{
			//Fill the text box with the best match the recognizer heard
			if (data != null)
			{
				if (requestCode == VOICE_RECOGNITION_REQUEST_CODE)
				{
					ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					// The first result is the recognizer's best match.
					textBox.setText(matches.get(0).replaceAll("clever bot", "cleverbot"));
					if (threads.getAutoSubmitOnSpeech())
					{
						// Auto-submit goes through the same turn and empty-text checks as a tap.
						btnPost_Click(null);
					}
				}
			}
		}
	}
	
	// implementation of the OnInitListener interface for TTS.
	@Override
	public void onInit(int status)
	{
		if (status == TextToSpeech.SUCCESS)
		{
			// UK English is requested. Failures are only logged, and speak is still called later.
			int result = tts.setLanguage(Locale.UK);

			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
			{
				Log.e("TTS", "This Language is not supported");
			}
			
		}
		else
		{
			Log.e("TTS", "Initilization Failed!");
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The TTS engine and the sounds are released before the activity is destroyed.
		if (tts != null)
		{
			tts.stop();
			tts.shutdown();
		}
		soundPool.release();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// The menu key opens the edit screen and consumes the event.
			btnEdit_Click(null);
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Saving on pause keeps messages if the process is later killed.
		threads.Save(this);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Back in front, so a network error shows its dialog again.
		hasNavigatedAway = false;
	}
}
