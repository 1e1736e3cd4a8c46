package com.pelsanex.b4s.android.sdk.server;

/**
 * Identifies the application and its client account on the server.
 */
public class AppInfo {
    public String appId;
    public String clientId;
}
