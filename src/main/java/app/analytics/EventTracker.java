/*
 * Sends a named analytics event through AppLog once AnalyticsManager.started is set. It never
 * throws to the caller and reports with a boolean whether the event was handed off.
 */
package app.analytics;

import android.util.Log;

import com.zenlavan.container.Capsule;
import com.bytedance.applog.AppLog;

import java.util.Map;

import kotlin.text.StringsKt;

import org.json.JSONException;

public abstract class EventTracker {
    public static final boolean trackEvent(String eventName, String pageName, Map<String, ? extends Object> properties) {
        // A blank event name, or analytics not yet started, returns false without building or
        // sending anything.
        if (!StringsKt.isBlank(eventName) && AnalyticsManager.started) {
            try {
                return sendEvent(eventName, pageName, properties);
            } catch (Throwable throwable) {
                Log.w("Capsule/Analytics", "track failed: event=" + eventName, throwable);
                return false;
            }
        }
        return false;
    }

    private static boolean sendEvent(String eventName, String pageName, Map<String, ? extends Object> properties) throws JSONException {
        // Read only for the debug log line; it is not added to the event payload.
        String packageName = AnalyticsManager.packageName;
        AppLog.onEventV3(eventName, EventProperties.buildEventJson(pageName, properties));
        if (Capsule.INSTANCE.getConfig().getDebug()) {
            Log.d("Capsule/Analytics", "event=" + eventName + " page=" + pageName + " package_name=" + packageName);
        }
        return true;
    }
}
