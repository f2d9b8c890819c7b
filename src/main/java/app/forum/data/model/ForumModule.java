package app.forum.data.model;

/**
 * A forum module: its id, the server's config and the signed-in user.
 */
public class ForumModule {
    public long moduleId;
}
