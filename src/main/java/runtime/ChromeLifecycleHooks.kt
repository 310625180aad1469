package runtime

import app.bridge.CancelException
import app.bridge.PrivacyConsentException
import app.bridge.WebContainerState

/**
 * Authorises one WebView capture resource through the runtime-permission flow: true when the
 * scope is granted for the scene. A denial, a cancel or missing consent answers false.
 */
class ChromeLifecycleHooks(
    private val state: WebContainerState,
    @Suppress("UNUSED_PARAMETER") unused: Any?,
) : suspend (String, String) -> Boolean {
    override suspend fun invoke(scope: String, scene: String): Boolean = try {
        state.permissions.request(scope, scene).granted
    } catch (e: CancelException) {
        false
    } catch (e: PrivacyConsentException) {
        false
    }
}
