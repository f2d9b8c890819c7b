package app.feed.update;

import com.appyet.context.ApplicationContext;

public class SyncManager {
    public SyncManager(ApplicationContext appContext) {
    }
}
