package com.appyet.data;

import com.appyet.context.ApplicationContext;

public class FeedStore {
    public FeedStore(ApplicationContext appContext) {
    }
}
