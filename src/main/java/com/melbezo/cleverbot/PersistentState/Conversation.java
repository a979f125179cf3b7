/*
 * Holds one chat thread: its messages plus per-thread settings (session ID, title, colour codes,
 * avatar, start time, and whether it has been named or is open), as fields that Simple XML reads
 * and writes through annotations. Validate restores the default session ID and title when either
 * is null or empty, and stamps the current time when the start string is missing, so a thread
 * loaded from an incomplete file still has usable values. Messages keep their arrival order
 * through add.
 */
package com.melbezo.cleverbot.PersistentState;

import android.text.format.Time;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class Conversation {
    /**
     * Optional in the XML, so a file without this element still loads; Validate then puts the
     * placeholder back.
     */
    @Element(required=false)
    String sessionID = "*sessionID not found*";
    @Element
    boolean hasBeenNamed = false;
    @Element
    boolean isOpen = false;
    @Element
    int botColourCode = 1;
    @Element
    int yourColourCode = 7;
    @Element
    int avatar = 0;
    @Element
    String title = "New Conversation";
    @Element
    String conversationStart = "01/01/01 14:12";
    @ElementList
    ArrayList<ConversationEntity> messages = new ArrayList<ConversationEntity>();


    /**
     * The owning Threads calls this for each conversation on load and on save; it never touches
     * messages, colour codes or avatar.
     */
    public void Validate()
    {
        if (sessionID == null || sessionID.isEmpty())
        {
            sessionID = "*sessionID not found*";
        }

        if (title == null || title.isEmpty())
        {
            title = "New Conversation";
        }
        if (conversationStart == null || conversationStart.isEmpty())
        {
            setTime();
        }
    }

    /**
     * The format gives day/month/four-digit year, then hour:minute on a 24-hour clock.
     */
    private void setTime() {
        Time timeNow = new Time();
        timeNow.setToNow();
        conversationStart = timeNow.format("%d/%m/%Y %H:%M"); //set date format
    }

    /**
     * Validate finds nothing to fill here because every field has a default; setTime then replaces
     * the fixed start string with the creation time.
     */
    public Conversation()
    {
        Validate();
        setTime();
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getConversationStart() {
        return conversationStart;
    }

    public int getBotColourCode() {
        return botColourCode;
    }

    public void setBotColourCode(int botColourCode) {
        this.botColourCode = botColourCode;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }

    public int getYourColourCode() {
        return yourColourCode;
    }

    public void setYourColourCode(int yourColourCode) {
        this.yourColourCode = yourColourCode;
    }

    public void setConversationStart(String conversationStart) {
        this.conversationStart = conversationStart;
    }

    public ArrayList<ConversationEntity> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<ConversationEntity> messages) {
        this.messages = messages;
    }

    public void add(ConversationEntity newEntity) {
        messages.add(newEntity);
    }

    public boolean hasBeenNamed() {
        return hasBeenNamed;
    }

    public void setHasBeenNamed(boolean hasBeenNamed) {
        this.hasBeenNamed = hasBeenNamed;
    }

    public int getAvatar() {
        return avatar;
    }

    public void setAvatar(int avatar) {
        this.avatar = avatar;
    }


}
