package com.garnomex.aiapp.functions.generated

import androidx.appfunctions.service.AppFunctionConfiguration
import com.zenlavan.container.functions.AppFunctionHost

/** No app-local function declarations; the configuration is empty. */
object GeneratedFunctionRegistry {
    /**
     * Fingerprint of the packaged bundle's contract (ai-app/functions/contract.json); handed to the
     * host as its contract hash.
     */
    const val CONTRACT_HASH: String = "5b0338434600cd2c12c9812a9ccceb1b8c793a1f9ad358ac467372f3d6989055"
    fun configuration(host: AppFunctionHost): AppFunctionConfiguration =
        AppFunctionConfiguration.Builder().build()
}
