package app.forum.api;

import app.forum.data.model.Conversation;

/**
 * What the forum screens hand on to each other.
 */
public class ForumState {
    // The conversation last tapped in the conversation box.
    public Conversation selectedConversation;
}
