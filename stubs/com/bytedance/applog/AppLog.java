// Stand-in for the analytics SDK's AppLog (an outside SDK and its collection server, not here):
// it keeps the config, user id, header info and events it is given and sends nothing.
package com.bytedance.applog;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppLog {
    public static InitConfig config;
    public static String userUniqueId;
    public static boolean started;
    public static final Map<String, Object> headers = new HashMap<>();
    public static final List<String> eventNames = new ArrayList<>();
    public static final List<JSONObject> eventParams = new ArrayList<>();

    private AppLog() {}

    public static void setEncryptAndCompress(boolean enabled) {}

    /**
     * The SDK starts collecting at init when autoStart is true, but this stub never sets started
     * here, so onEventV3 drops events until start runs.
     */
    public static synchronized void init(Context context, InitConfig initConfig, Activity activity) {
        config = initConfig;
        userUniqueId = initConfig.getUserUniqueId();
    }

    public static synchronized void setUserUniqueID(String id) {
        userUniqueId = id;
    }

    public static synchronized void setHeaderInfo(String key, Object value) {
        headers.put(key, value);
    }

    public static synchronized void setHeaderInfo(HashMap<String, Object> values) {
        headers.putAll(values);
    }

    public static synchronized void removeHeaderInfo(String key) {
        headers.remove(key);
    }

    public static synchronized void start() {
        if (config == null) throw new IllegalStateException("AppLog.init must run before start");
        started = true;
    }

    public static synchronized void onEventV3(String event, JSONObject params) {
        if (!started) return;
        eventNames.add(event);
        eventParams.add(params);
    }
}
