/*
 * Persists app-function data as one JSON object in appfunctions-store.json under the app's files
 * directory, guarded by privacy consent. read and commit each call checkAccess first, which reads
 * the manifest and throws error 10501 unless the stored agreement covers its privacyVersion. Both
 * methods hold the PrivacyAgreement.INSTANCE lock, so they do not interleave with each other or
 * with clearAgreement called on INSTANCE, which deletes this same file.
 */
package app.functions.bridge;

import android.content.Context;
import android.util.AtomicFile;

import com.zenlavan.container.functions.AppFunctionHost;
import com.zenlavan.functions.FunctionCallException;
import com.zenlavan.functions.FunctionStore;

import aiapp.util.AiAppManifest;
import aiapp.util.ManifestReader;
import aiapp.util.PrivacyAgreement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import kotlin.io.ByteStreamsKt;
import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用函数持久化存储：单个原子替换的 JSON 文件，位于应用私有目录。
 * 读写前要求用户已同意当前版本的隐私协议。
 */
public final class JsonFunctionStore implements FunctionStore {
    /**
     * Read limit: 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private static final long MAX_STORE_BYTES = 5L * 1024L * 1024L;

    public final AppFunctionHost host;
    public final AtomicFile storeFile;

    public JsonFunctionStore(AppFunctionHost host) {
        this.host = host;
        this.storeFile = new AtomicFile(new File(host.app.getFilesDir(), "appfunctions-store.json"));
    }

    @Override
    public void checkAccess() {
        Context appContext = host.app;
        // readManifest is called on every check, so the current privacyVersion is compared each
        // time.
        AiAppManifest manifest = ManifestReader.readManifest(host.app, host.assetRoot);
        if (!PrivacyAgreement.isAgreed(appContext, manifest)) {
            throw new FunctionCallException(
                    10501,
                    "Open the app and agree to its privacy policy first");
        }
    }

    @Override
    public JSONObject read() throws IOException, JSONException {
        synchronized (PrivacyAgreement.INSTANCE) {
            checkAccess();
            FileInputStream input;
            try {
                input = storeFile.openRead();
            } catch (FileNotFoundException error) {
                // openRead throws FileNotFoundException when no file exists, and that case means
                // an empty store. If the base file does exist, the error is real and is rethrown.
                if (storeFile.getBaseFile().exists()) throw error;
                return new JSONObject();
            }
            // try (input) closes the stream even when the size check or the JSON parse throws.
            try (input) {
                // The base file's length is checked before reading, so an oversized file raises
                // IllegalArgumentException without being loaded into memory.
                if (storeFile.getBaseFile().length() > MAX_STORE_BYTES) {
                    throw new IllegalArgumentException("Function storage is too large");
                }
                String content = new String(ByteStreamsKt.readBytes(input), Charsets.UTF_8);
                // Malformed content surfaces as JSONException to the caller.
                return new JSONObject(content);
            }
        }
    }

    @Override
    public void commit(JSONObject store) throws IOException {
        synchronized (PrivacyAgreement.INSTANCE) {
            checkAccess();
            // startWrite writes to a separate stream and finishWrite swaps the result in, so a
            // reader sees either the old content or the new content, never a partial write.
            FileOutputStream output = storeFile.startWrite();
            try {
                output.write(store.toString().getBytes(Charsets.UTF_8));
                storeFile.finishWrite(output);
            } catch (Exception error) {
                storeFile.failWrite(output);
                throw error;
            }
        }
    }
}
