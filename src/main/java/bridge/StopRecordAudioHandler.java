/*
 * Finishes the audio recording API by returning the outcome held in the shared recorder. A stored
 * error is thrown once and then cleared. Otherwise a stored result is returned and cleared. If
 * there is neither, an active MediaRecorder is stopped and its recording used. The outcome is
 * converted by MediaUtils.getRecordingInfo against the configured virtual host.
 */
package bridge;

import android.content.Context;
import android.media.MediaRecorder;

import java.util.Objects;

import app.bridge.WebContainerState;
import kotlin.coroutines.Continuation;

import org.json.JSONObject;

/**
 * Handles stopRecordAudio by delivering the outcome of the shared recorder held in
 * MediaUtils.audioRecorder.
 */
public final class StopRecordAudioHandler implements ApiHandler {
    @Override
    public final String getName() {
        return "stopRecordAudio";
    }

    @Override
    public final Object handle(WebContainerState state, JSONObject params, Continuation continuation) {
        Context context = state.requireActivity();
        // The shared recorder is created on first use with the application context, so a stop
        // before any start still finds an instance.
        AudioRecorder audioRecorder = MediaUtils.audioRecorder;
        AudioRecording recording = null;
        if (audioRecorder == null) {
            audioRecorder = new AudioRecorder(Objects.requireNonNull(context.getApplicationContext()));
            MediaUtils.audioRecorder = audioRecorder;
        }
        IllegalStateException error = audioRecorder.lastError;
        if (error != null) {
            // The error is cleared before it is thrown, so the next stop call does not see the
            // same failure.
            audioRecorder.lastError = null;
            throw error;
        }
        AudioRecording lastResult = audioRecorder.lastResult;
        if (lastResult != null) {
            // A result that was already finished is taken and cleared, so a later stop without a
            // new start falls through to the checks below.
            audioRecorder.lastResult = null;
            recording = lastResult;
        } else {
            MediaRecorder mediaRecorder = audioRecorder.recorder;
            if (mediaRecorder != null) {
                // The live recorder is stopped here, and its recording becomes the result.
                recording = audioRecorder.stop(mediaRecorder, false);
            } else {
                // Neither a pending result nor an active MediaRecorder exists, so there is nothing
                // to stop.
                throw new IllegalStateException("not recording");
            }
        }
        return MediaUtils.getRecordingInfo(state.config.getVirtualHost(), recording);
    }

    @Override
    public final String getCategory() {
        return null;
    }
}
