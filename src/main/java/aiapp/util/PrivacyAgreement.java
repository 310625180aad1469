/*
 * Records, per app id in the capsule_privacy preferences, which privacy-policy version the user
 * agreed to, and checks that record against a manifest. saveAgreement stores the version, a
 * timestamp and the literal "1.1.0". isAgreed compares only the version. clearAgreement removes
 * those three keys and also wipes the app's own preference store, the function-store JSON file and
 * both media locations.
 */
package aiapp.util;

import android.app.Activity;
import android.content.Context;
import android.util.AtomicFile;

import com.zenlavan.container.WebContainerActivity;

import java.io.File;

import kotlin.io.FilesKt;

/**
 * 本地存储的隐私协议同意状态。
 * 按应用 ID 记录已同意的 privacyVersion；清单中的版本升高后，旧记录不再视为已同意。
 */
public final class PrivacyAgreement {

    /**
     * Shared lock. JsonFunctionStore synchronizes on INSTANCE, and clearAgreement is synchronized
     * on its receiver, so calling clearAgreement on INSTANCE keeps a wipe from overlapping a store
     * read or commit.
     */
    public static final PrivacyAgreement INSTANCE = new PrivacyAgreement();

    public static boolean isAgreed(Context context, AiAppManifest manifest) {
        int agreedVersion = context.getApplicationContext()
                .getSharedPreferences("capsule_privacy", Context.MODE_PRIVATE)
                .getInt(agreedKey(manifest.applicationId), 0);
        // A missing key reads as 0. For example, stored 2 against manifest 3 gives false until the
        // user agrees again, while a manifest privacyVersion of 0 counts as agreed with nothing
        // saved.
        return agreedVersion >= manifest.privacyVersion;
    }

    public static void saveAgreement(WebContainerActivity activity, AiAppManifest manifest) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following isAgreed already sees the new version.
        activity.getApplicationContext().getSharedPreferences("capsule_privacy", Context.MODE_PRIVATE)
                .edit()
                .putInt(agreedKey(manifest.applicationId), manifest.privacyVersion)
                .putLong(agreedAtKey(manifest.applicationId), System.currentTimeMillis())
                .putString(agreedShellKey(manifest.applicationId), "1.1.0")
                .apply();
    }

    /**
     * save and clear both build keys through these three helpers; changing a prefix leaves
     * existing records unreachable.
     */
    public static String agreedKey(String applicationId) {
        return "agreed_" + applicationId;
    }

    public static String agreedAtKey(String applicationId) {
        return "agreed_at_" + applicationId;
    }

    public static String agreedShellKey(String applicationId) {
        return "agreed_shell_" + applicationId;
    }

    public synchronized void clearAgreement(Activity activity, AiAppManifest manifest) {
        Context appContext = activity.getApplicationContext();
        appContext.getApplicationContext().getSharedPreferences("capsule_privacy", Context.MODE_PRIVATE)
                .edit()
                .remove(agreedKey(manifest.applicationId))
                .remove(agreedAtKey(manifest.applicationId))
                .remove(agreedShellKey(manifest.applicationId))
                .apply();
        appContext.getSharedPreferences("aiapp_store_" + manifest.applicationId, Context.MODE_PRIVATE).edit().clear().apply();
        // AtomicFile.delete removes the same file JsonFunctionStore uses, together with its backup
        // if one exists.
        new AtomicFile(new File(appContext.getFilesDir(), "appfunctions-store.json")).delete();
        FilesKt.deleteRecursively(new File(appContext.getFilesDir(), "media"));
        // Both media locations are cleared: the files/media folder and the directory returned by
        // getDir("media").
        FilesKt.deleteRecursively(appContext.getDir("media", Context.MODE_PRIVATE));
    }
}
