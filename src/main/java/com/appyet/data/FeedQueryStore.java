package com.appyet.data;

import com.appyet.context.ApplicationContext;

public class FeedQueryStore {
    public FeedQueryStore(ApplicationContext appContext) {
    }
}
