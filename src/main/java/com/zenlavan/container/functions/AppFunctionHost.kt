/*
 * Bundles the application context, asset root and contract hash into one host. Both the
 * FunctionRuntime's JsonFunctionStore and each AppFunctionInvoker receive this host, and invoke
 * runs the invoker on Dispatchers.IO so callers never block the calling thread.
 */
package com.zenlavan.container.functions

import android.content.Context
import app.functions.bridge.AppFunctionInvoker
import app.functions.bridge.JsonFunctionStore
import com.zenlavan.functions.FunctionRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppFunctionHost(
    context: Context,
    @JvmField val assetRoot: String,
    val compiledContractHash: String,
) {
    @JvmField val app: Context = context.applicationContext
    /**
     * Declared after app, so the store is handed this with app already assigned; swapping the two
     * lines would expose a host whose app is still null.
     */
    val runtime = FunctionRuntime(JsonFunctionStore(this))

    suspend fun invoke(functionId: String, arguments: JSONObject): JSONObject =
        withContext(Dispatchers.IO) { AppFunctionInvoker(this@AppFunctionHost, functionId, arguments).invoke() }

    companion object {
        const val STORE_FILE = "appfunctions-store.json"
    }
}
