package com.garnomex.aiapp.functions.generated

import androidx.appfunctions.service.AppFunctionConfiguration
import com.zenlavan.container.functions.AppFunctionHost

/** No app-local function declarations; the configuration is empty. */
object GeneratedFunctionRegistry {
    /**
     * Empty, matching a registry that declares no functions; handed to the host as its contract
     * hash.
     */
    const val CONTRACT_HASH: String = ""
    fun configuration(host: AppFunctionHost): AppFunctionConfiguration =
        AppFunctionConfiguration.Builder().build()
}
