package com.appyet.metadata;

import com.appyet.context.ApplicationContext;

public class Metadata {
    public Metadata(ApplicationContext appContext) {
    }
}
