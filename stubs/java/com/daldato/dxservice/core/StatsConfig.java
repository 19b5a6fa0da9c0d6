package com.daldato.dxservice.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside stats service's settings (part of the dxservice client, whose server
 * cannot be had here). It keeps the server addresses it is given.
 */
public class StatsConfig {
    private static final Map<String, String> serverUrls = new HashMap<String, String>();

    public static synchronized void setServerUrls(Map<String, String> urls) {
        serverUrls.clear();
        serverUrls.putAll(urls);
    }

    /**
     * The address stored under the name ("feedback", "data", "token", "appInfo"), or null.
     */
    public static synchronized String getServerUrl(String name) {
        return serverUrls.get(name);
    }

    public static void setEnvironment(String env) {
    }
}
