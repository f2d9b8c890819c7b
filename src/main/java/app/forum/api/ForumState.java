package app.forum.api;

/**
 * What the forum screens hand on to each other.
 */
public class ForumState {
}
