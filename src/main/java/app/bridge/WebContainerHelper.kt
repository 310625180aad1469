/*
 * Turns the activity-result API into suspend calls for picking images, taking photos and recording
 * video, and also holds launchers for documents, files, contacts and code scanning. Every launcher
 * is registered when the helper is built. Each suspend method stores a callback wrapping its
 * continuation in the matching field, launches, then waits. The launcher's result lambda invokes
 * that field once and clears it, and cancellation clears it too. Captured media goes to the media
 * folder under filesDir and is shared through a FileProvider URI. The helper also adjusts window
 * brightness and hides the soft keyboard.
 */
package app.bridge

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.zenlavan.container.WebContainerActivity
import com.journeyapps.barcodescanner.ScanContract
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Wrapper for activity-result launchers, media capture, keyboard and screen brightness. */
class WebContainerHelper(
    /** Hosting activity for intents and callbacks. */
    @JvmField val activity: WebContainerActivity,
) {
    /**
     * Each callback field holds the waiting caller for one launcher; it is cleared after use, so a
     * result that arrives later finds null and is dropped.
     */
    @JvmField var pickImageCallback: UriContinuationCallback? = null
    @JvmField var pickImagesCallback: TakeListResumer? = null
    @JvmField var takePictureCallback: BooleanContinuationCallback? = null
    @JvmField var openDocumentCallback: PickedUriContinuationCallback? = null
    @JvmField var pickFileCallback: UriContinuationResumer? = null
    @JvmField var videoResultCallback: ActivityResultContinuationCallback? = null
    @JvmField var pickContactCallback: UriContinuationCallback? = null
    @JvmField var scanCallback: ScanResultResumer? = null
    @JvmField var loadingDialog: AlertDialog? = null
    @JvmField var toast: Toast? = null

    /**
     * Registration runs during construction, so the helper must be created before the activity
     * reaches STARTED, as the activity-result API requires.
     */
    val imagePickLauncher =
        activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            pickImageCallback?.invoke(uri)
            pickImageCallback = null
        }
    val imagesPickLauncher =
        activity.registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            pickImagesCallback?.invoke(uris)
            pickImagesCallback = null
        }
    val capturePhotoLauncher =
        activity.registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            takePictureCallback?.invoke(ok)
            takePictureCallback = null
        }
    val openDocumentLauncher =
        activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            openDocumentCallback?.invoke(uri)
            openDocumentCallback = null
        }
    val filePickLauncher =
        activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            pickFileCallback?.invoke(uri)
            pickFileCallback = null
        }
    val videoCaptureLauncher =
        activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            videoResultCallback?.invoke(result)
            videoResultCallback = null
        }
    val contactPickLauncher =
        activity.registerForActivityResult(ActivityResultContracts.PickContact()) { uri ->
            pickContactCallback?.invoke(uri)
            pickContactCallback = null
        }
    val scanLauncher =
        activity.registerForActivityResult(ScanContract()) { result ->
            scanCallback?.invoke(result)
            scanCallback = null
        }

    // --- Media comm.  ---

    suspend fun pickImages(count: Int): List<Uri> {
        // More than one image uses GetMultipleContents and passes count to the list resumer; a
        // count of 1, 0 or less takes the single-pick path.
        if (count > 1)
            return suspendCancellableCoroutine<List<Uri>> { cont ->
                pickImagesCallback = TakeListResumer(cont, count)
                imagesPickLauncher.launch("image/*")
                cont.invokeOnCancellation { pickImagesCallback = null }
            }

        // GetContent gives null when the user backs out, so the returned list has zero or one
        // entry.
        val uri = suspendCancellableCoroutine<Uri?> { cont ->
            pickImageCallback = UriContinuationCallback(cont)
            imagePickLauncher.launch("image/*")
            cont.invokeOnCancellation { pickImageCallback = null }
        }
        return listOfNotNull(uri)
    }


    suspend fun capturePhoto(): Uri? {
        val outDir = File(activity.filesDir, "media").apply { mkdirs() }
        // Names are timestamped in milliseconds, as capture_<millis>.jpg, so repeated captures do
        // not collide within the same millisecond.
        val outFile = File(outDir, "capture_${System.currentTimeMillis()}.jpg")
        // The authority is the package name plus .aiapp.files; it must match a declared
        // FileProvider whose paths cover filesDir/media, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.aiapp.files",
            outFile,
        )
        // TakePicture reports only success or failure; the image itself is written to uri.
        val ok = suspendCancellableCoroutine<Boolean> { cont ->
            takePictureCallback = BooleanContinuationCallback(cont)
            capturePhotoLauncher.launch(uri)
            cont.invokeOnCancellation { takePictureCallback = null }
        }
        return if (ok) uri else null
    }


    @Throws(FileNotFoundException::class)
    suspend fun recordVideo(
        maxDurationSeconds: Int,
        useFrontCamera: Boolean,
        liteQuality: Boolean,
    ): File? {
        // Only one recording may wait at a time; a second call throws IllegalStateException while
        // the first callback is still set.
        if (videoResultCallback != null) error("already recording")

        val outDir = File(activity.filesDir, "media").apply { mkdirs() }
        val outFile = File(outDir, "video_${System.currentTimeMillis()}.mp4")
        val outUri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.aiapp.files",
            outFile,
        )

        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, outUri)
            putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDurationSeconds)
            // MediaStore quality 0 asks for low quality and 1 for high quality.
            putExtra(
                MediaStore.EXTRA_VIDEO_QUALITY,
                if (liteQuality) 0 else 1,
            )
            // The front-camera choice is sent under two keys, as an int facing value and as a
            // boolean.
            putExtra("android.intent.extras.CAMERA_FACING", if (useFrontCamera) 1 else 0)
            putExtra("android.intent.extra.USE_FRONT_CAMERA", useFrontCamera)
            // Putting outUri in clipData lets this intent's grant flags cover it when the camera
            // app starts.
            clipData = ClipData.newRawUri("video", outUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        }

        val grantFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // API 33 added the ResolveInfoFlags overload; older versions use the deprecated int-flags
        // call.
        val handlers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            activity.packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY,
            )
        }
        // Each package that can handle the intent is also granted access directly; the finally
        // block below revokes these grants.
        for (resolveInfo in handlers) {
            activity.grantUriPermission(
                resolveInfo.activityInfo.packageName,
                outUri,
                grantFlags,
            )
        }

        val result: ActivityResult = try {
            suspendCancellableCoroutine { cont ->
                videoResultCallback = ActivityResultContinuationCallback(cont)
                // Cancelling the waiting coroutine drops the callback and deletes the unfinished
                // file.
                cont.invokeOnCancellation {
                    videoResultCallback = null
                    outFile.delete()
                }
                try {
                    videoCaptureLauncher.launch(intent)
                } catch (_: ActivityNotFoundException) {
                    // Without a camera app the launch throws at once, so the callback and file are
                    // cleared here and the caller gets IllegalStateException.
                    videoResultCallback = null
                    outFile.delete()
                    if (cont.isActive) cont.resumeWithException(IllegalStateException("no camera app"))
                }
            }
        } finally {
            // This runs after a result, a cancellation or the no-camera failure, so the explicit
            // grants do not outlive the call.
            activity.revokeUriPermission(outUri, grantFlags)
        }

        // A cancelled or failed capture deletes the file and returns null.
        if (result.resultCode != Activity.RESULT_OK) {
            outFile.delete()
            return null
        }

        val capturedUri = result.data?.data
        // If the camera app left outFile empty but returned a content URI, that content is copied
        // into outFile; openInputStream can throw FileNotFoundException, as the method declares.
        if (outFile.length() == 0L && capturedUri != null) {
            activity.contentResolver.openInputStream(capturedUri)?.use { input ->
                FileOutputStream(outFile).use { out -> input.copyTo(out) }
            }
        }

        // After both paths, a missing or zero-length file is deleted and raised as an error
        // instead of being returned.
        if (!outFile.isFile || outFile.length() == 0L) {
            outFile.delete()
            error("empty video")
        }
        return outFile
    }

    fun getScreenBrightness(): Float {
        val value = activity.window.attributes.screenBrightness
        // A negative value means the window follows the system brightness, so -1 is reported as
        // 0.5.
        return if (value < 0f) 0.5f else value
    }

    fun setScreenBrightness(value: Float) {
        val attrs = activity.window.attributes
        // The value is clamped to 0.01..1, so 0 becomes 0.01 and 1.5 becomes 1; reassigning the
        // attributes is what applies the change to the window.
        attrs.screenBrightness = value.coerceIn(0.01f, 1f)
        activity.window.attributes = attrs
    }

    fun hideKeyboard() {
        val imm = activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)
                as InputMethodManager
        // When no view has focus, the decor view's token is used so the call still targets this
        // window.
        val token = activity.currentFocus?.windowToken ?: activity.window.decorView.windowToken
        imm.hideSoftInputFromWindow(token, 0)
    }

}
