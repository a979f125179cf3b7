/*
 * One message in a conversation: its text, which side said it, and two optional strings for
 * reaction and emotion, all mapped to XML elements.
 */
package com.melbezo.cleverbot.PersistentState;

import org.simpleframework.xml.Element;

public class ConversationEntity {
    public enum ConversationSide {
        CLEVERBOT, HUMAN
    }

    @Element
    private String sentence;
    @Element
    private ConversationSide side;
    /**
     * These elements are optional, so when a file lacks them they stay null.
     */
    @Element(required = false)
    private String reaction;
    @Element(required = false)
    private String emotion;

    /**
     * The no-argument constructor lets an instance be made empty and filled field by field, as the
     * XML reader does.
     */
    public ConversationEntity(){}

    public ConversationEntity(String sentence, ConversationSide side, String reaction, String emotion) {
        this.sentence = sentence;
        this.side = side;
        this.reaction = reaction;
        this.emotion = emotion;
    }

    public ConversationSide getSide() {
        return side;
    }

    public void setSide(ConversationSide side) {
        this.side = side;
    }

    public String getSentence() {
        return sentence;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public String getReaction() {
        return reaction;
    }

    public void setReaction(String reaction) {
        this.reaction = reaction;
    }

    public String getEmotion() {
        return emotion;
    }

    public void setEmotion(String emotion) {
        this.emotion = emotion;
    }

    /**
     * Puts the enum name before the sentence, for example HUMAN: hello.
     */
    @Override
    public String toString()
    {
        return side.toString()+": "+sentence;
    }


}
