/*
 * Reports privacy-agreement status for the current app. It combines PrivacyAgreement.isAgreed with
 * values read from the "capsule_privacy" SharedPreferences, under per-app keys that
 * PrivacyAgreement builds from manifest.applicationId.
 */
package bridge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import aiapp.util.AiAppManifest;
import aiapp.util.PrivacyAgreement;

import app.bridge.WebContainerState;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;

import org.json.JSONObject;

/**
 * Reports the privacy agreement state.
 */
public final class PrivacyStatusHandler implements ApiHandler {
    @Override public String getName() { return "privacy.getStatus"; }
    @Override public String getCategory() { return null; }
    @Override
    public Object handle(WebContainerState state, JSONObject params,
            Continuation<? super Object> $continuation) {
        Activity activity = state.requireActivity();
        AiAppManifest manifest = state.manifest;
        // Using the application context opens the same preferences file whichever activity makes
        // the call.
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("capsule_privacy", Context.MODE_PRIVATE);
        // When nothing has been stored, the reads fall back to defaults: agreedVersion 0, agreedAt
        // 0 and shellVersion "". A never-agreed app therefore reports zeros next to its manifest
        // privacyVersion.
        return MapsKt.mapOf(
                TuplesKt.to("agreed", PrivacyAgreement.isAgreed(activity, manifest)),
                TuplesKt.to("protocolVersion", manifest.privacyVersion),
                TuplesKt.to("agreedVersion", prefs.getInt(PrivacyAgreement.agreedKey(manifest.applicationId), 0)),
                TuplesKt.to("agreedAt", prefs.getLong(PrivacyAgreement.agreedAtKey(manifest.applicationId), 0L)),
                TuplesKt.to("shellVersion", prefs.getString(PrivacyAgreement.agreedShellKey(manifest.applicationId), "")),
                TuplesKt.to("applicationId", manifest.applicationId)
        );
    }
}
