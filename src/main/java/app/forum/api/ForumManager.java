package app.forum.api;

import com.appyet.context.ApplicationContext;

public class ForumManager {
    public ForumManager(ApplicationContext appContext) {
    }
}
