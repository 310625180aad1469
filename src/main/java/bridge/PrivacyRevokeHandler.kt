/*
 * Handles "privacy.revoke" by clearing the stored privacy-agreement record for this manifest,
 * finishing the current activity and reporting ok.
 */
package bridge

import aiapp.util.PrivacyAgreement
import app.bridge.WebContainerState
import org.json.JSONObject

/**
 * 隐私解除：清除本地隐私协议同意记录并关闭当前页面。
 */
class PrivacyRevokeHandler : ApiHandler {
    override val name: String = "privacy.revoke"

    override suspend fun handle(state: WebContainerState, params: JSONObject): Any? {
        val activity = state.requireActivity()
        PrivacyAgreement.INSTANCE.clearAgreement(activity, state.manifest)
        activity.finish()
        return mapOf("ok" to true)
    }
}
