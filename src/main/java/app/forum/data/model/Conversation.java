package app.forum.data.model;

import java.util.Date;
import java.util.HashMap;

/**
 * A conversation of the signed-in user. participants maps a user id to the server's user struct
 * ("username" as bytes, "icon_url").
 */
public class Conversation {
    public String id;
    public String title;
    public String authorId;
    public Date date;
    public HashMap<String, Object> participants;
}
