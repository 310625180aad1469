/*
 * Runs one named app function for an external caller and answers with a JSON result object,
 * mapping a missing contract, an unagreed privacy policy and load or run failures to coded
 * results. Only cancellation escapes as an exception.
 */
package app.functions.bridge

import aiapp.util.BundleLoader
import aiapp.util.PrivacyAgreement
import com.zenlavan.container.functions.AppFunctionHost
import com.zenlavan.functions.FunctionRuntime
import org.json.JSONObject
import java.util.concurrent.CancellationException

/** 外部入口：约定 hash 检查 → 加载 → 隐私未同意拦截 → 执行（统一JSON结果）。 */
class AppFunctionInvoker(
    private val host: AppFunctionHost,
    private val functionName: String,
    private val arguments: JSONObject,
) {
    suspend fun invoke(): JSONObject {
        // An empty contract hash returns code 20004 without touching the bundle.
        if (host.compiledContractHash.isEmpty()) {
            return FunctionRuntime.result(
                20004,
                "This app has no AppFunctions",
            )
        }
        return try {
            val (manifest, snapshot) = BundleLoader.loadFunctionSnapshot(
                host.app,
                host.assetRoot,
                host.compiledContractHash,
            )
            if (!PrivacyAgreement.isAgreed(host.app, manifest)) {
                return FunctionRuntime.result(
                    10501,
                    "Open the app and agree to its privacy policy first",
                )
            }
            host.runtime.invoke(snapshot, functionName, arguments)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            FunctionRuntime.result(
                20003,
                error.message ?: "Cannot load AppFunctions",
            )
        }
    }
}
