package bridge;

import android.content.Context;
import android.media.MediaRecorder;

import java.util.Objects;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;

import org.json.JSONObject;

/**
 * Handles stopRecordAudio by delivering the outcome of the shared recorder held in
 * AudioRecordingRegistry.
 */
public final class StopRecordAudioHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "stopRecordAudio";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        Context context = state.requireActivity();
        // The registry recorder is created on first use with the application context, so a stop
        // before any start still finds an instance.
        AudioRecorder audioRecorder = MediaUtils.listener;
        AudioRecording mediaSourceLocal = null;
        if (audioRecorder == null) {
            audioRecorder = new AudioRecorder(Objects.requireNonNull(context.getApplicationContext()));
            MediaUtils.listener = audioRecorder;
        }
        // A stored error wins over any result. It is cleared before rethrowing, so it is reported
        // only once.
        IllegalStateException illegalStateException = audioRecorder.lastError;
        if (illegalStateException != null) {
            audioRecorder.lastError = null;
            throw illegalStateException;
        }
        // A result already captured is handed out once and cleared. Only when there is none is the
        // live recorder stopped here.
        AudioRecording mediaSourceLocal2 = audioRecorder.lastResult;
        if (mediaSourceLocal2 != null) {
            audioRecorder.lastResult = null;
            mediaSourceLocal = mediaSourceLocal2;
        } else {
            MediaRecorder mediaRecorder = audioRecorder.recorder;
            if (mediaRecorder != null) {
                mediaSourceLocal = audioRecorder.stop(mediaRecorder, false);
            } else {
                throw new IllegalStateException("not recording");
            }
        }
        return MediaUtils.getVideoInfo(state.config.getVirtualHost(), mediaSourceLocal);
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
