/*
 * Root of the saved app state: the conversation list, which conversation is open, and app-wide
 * settings for default avatar, sounds, speech auto-submit and text-to-speech. FromDisk loads
 * state.xml through PersistenceHelpers, or starts empty when the load returns null, and Save
 * writes the state back. Both run Validate first, so the open index is in range and each
 * conversation's isOpen flag matches it. Callers must make sure the list is not empty before
 * calling getOpenConversation or setOpenConversationIndex, for example with
 * AssureDefaultConversationExists.
 */
package com.melbezo.cleverbot.PersistentState;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Threads {


    /**
     * File name in the app's private storage, used by both FromDisk and Save.
     */
    public static String STATE_FILE_NAME = "state.xml";

    @ElementList
    private ArrayList<Conversation> conversations = new ArrayList<Conversation>();

    @Element
    private int openConversationIndex = 0;

    @Element
    private int defaultAvatar = 0;

    @Element
    private boolean soundsEnabled = true;

    @Element
    private boolean autoSubmitOnSpeech = true;

    @Element
    private boolean TTSEnabled = false;

    /**
     * Logs an analytics event on every call, before loading, even when the load fails.
     */
    public static Threads FromDisk(Context c) {
        FlurryAgent.logEvent("Loaded State");

        Threads result = PersistenceHelpers.Load(STATE_FILE_NAME, Threads.class, c);
        if (result == null) {
            result = new Threads();
        }

        result.Validate();
        return result;
    }

    public void Save(Context c) {
        Validate();
        PersistenceHelpers.Save(STATE_FILE_NAME, this, c);
    }

    /**
     * An out-of-range index resets to 0. With three conversations and index 5, the index becomes 0
     * and only conversation 0 is marked open. With an empty list the index is 0 and no flag is
     * set.
     */
    public void Validate() {
        if (conversations == null) {
            conversations = new ArrayList<Conversation>();
        }
        if (openConversationIndex < 0 || openConversationIndex >= conversations.size()) {
            openConversationIndex = 0;
        }

        for (int i = 0; i < conversations.size(); i++) {
            conversations.get(i).Validate();

            conversations.get(i).setOpen(openConversationIndex == i);
        }
    }

    /**
     * Creates and opens a first conversation only when the list is empty; otherwise it does
     * nothing.
     */
    public void AssureDefaultConversationExists() {
        if (conversations.isEmpty()) {
            Conversation newConvo = new Conversation();
            conversations.add(newConvo);
            setOpenConversation(newConvo);
        }
    }

    public ArrayList<Conversation> getConversations() {
        return conversations;
    }

    public void setConversations(ArrayList<Conversation> conversations) {
        this.conversations = conversations;
    }

    /**
     * Needs a non-empty list; an out-of-range index is reset to 0, and the first conversation is
     * returned.
     */
    public Conversation getOpenConversation() {
        if (openConversationIndex < 0 || openConversationIndex >= conversations.size()) {
            openConversationIndex = 0;
        }

        return conversations.get(openConversationIndex);
    }

    /**
     * Clears every flag and then marks the given conversation; the index becomes its position, or
     * 0 when it is not in the list.
     */
    public void setOpenConversation(Conversation openConversation) {
        for (int i = 0; i < conversations.size(); i++) {
            conversations.get(i).setOpen(false);
        }
        openConversation.setOpen(true);

        if (conversations.contains(openConversation)) {
            openConversationIndex = conversations.indexOf(openConversation);
        } else {
            openConversationIndex = 0;
        }

    }

    /**
     * Only negative values are clamped here, not values past the end of the list.
     */
    public int getOpenConversationIndex() {
        if (openConversationIndex < 0) {
            openConversationIndex = 0;
        }
        return openConversationIndex;
    }

    /**
     * The index must be within the list, because it is used with get before it is stored.
     */
    public void setOpenConversationIndex(int openConversationIndex) {
        for (int i = 0; i < conversations.size(); i++) {
            conversations.get(i).setOpen(false);
        }
        conversations.get(openConversationIndex).setOpen(true);
        this.openConversationIndex = openConversationIndex;
    }

    public boolean isSoundsEnabled() {
        return soundsEnabled;
    }

    public void setSoundsEnabled(boolean soundsEnabled) {
        this.soundsEnabled = soundsEnabled;
    }

    public boolean getAutoSubmitOnSpeech() {
        return autoSubmitOnSpeech;
    }

    public void setAutoSubmitOnSpeech(boolean autoSubmitOnSpeech) {
        this.autoSubmitOnSpeech = autoSubmitOnSpeech;
    }

    public int getDefaultAvatar() {
        return defaultAvatar;
    }

    public void setDefaultAvatar(int defaultAvatar) {
        this.defaultAvatar = defaultAvatar;
    }

    public boolean isTTSEnabled() {
        return TTSEnabled;
    }

    public void setTTSEnabled(boolean TTSEnabled) {
        this.TTSEnabled = TTSEnabled;
    }
}
