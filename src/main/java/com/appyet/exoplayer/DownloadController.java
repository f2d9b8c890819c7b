package com.appyet.exoplayer;

import com.appyet.context.ApplicationContext;

public class DownloadController {
    public DownloadController(ApplicationContext appContext) {
    }
}
