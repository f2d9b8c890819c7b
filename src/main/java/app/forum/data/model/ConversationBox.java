package app.forum.data.model;

import java.util.List;

/**
 * One page of the signed-in user's conversations.
 */
public class ConversationBox {
    public List<Conversation> conversations;
}
