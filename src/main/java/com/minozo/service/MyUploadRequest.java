/*
 * Holds the settings for one upload before it is handed to a background service. The context,
 * target URL and JSON payload are given at construction, and the notification config starts as a
 * default instance.
 */
package com.minozo.service;

import android.content.Context;

import org.json.JSONObject;

/**
 * Object containing the configuration of the upload request before it is
 * submitted to the background service.
 *
 */
public class MyUploadRequest {

    private final Context context;

    private final String url;
    private MyUploadNotificationConfig notificationConfig;
    private JSONObject jsonObject;


    public MyUploadRequest(final Context context, final String serverUrl, final JSONObject jsonObject) {

        this.context = context;
        this.notificationConfig = new MyUploadNotificationConfig();
        this.url = serverUrl;
        this.jsonObject = jsonObject;
    }



    // /////////////////////////////////////// getters and setters

    public synchronized MyUploadNotificationConfig getNotificationConfig() {
        return notificationConfig;
    }

    /**
     * Replaces the default config built in the constructor. Like every accessor here it locks this
     * instance, so a value set on one thread is seen by a getter on another.
     */
    public synchronized  void setNotificationConfig(MyUploadNotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
    }

    public synchronized JSONObject getJsonObject() {
        return jsonObject;
    }

    public synchronized void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public synchronized Context getContext() {
        return context;
    }

    public synchronized String getUrl() {
        return url;
    }

}
