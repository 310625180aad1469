/*
 * Initialises Capsule in onCreate, with debug mode and virtual host both chosen from the app's
 * debuggable flag. It lazily builds the app function host and its configuration on first access.
 */
package com.garnomex.aiapp

import android.app.Application
import android.content.pm.ApplicationInfo
import aiapp.util.ManifestReader
import androidx.appfunctions.service.AppFunctionConfiguration
import com.zenlavan.container.Capsule
import com.zenlavan.container.ContainerConfig
import com.zenlavan.container.functions.AppFunctionHost
import com.zenlavan.container.functions.AppFunctionHostProvider
import com.zenlavan.container.perf.ContainerMetrics
import com.garnomex.aiapp.functions.generated.GeneratedFunctionRegistry

/**
 * Process-scope entry: initialises the container SDK once per process and
 * exposes the app function host and configuration.
 */
class ShellApplication : Application(), AppFunctionConfiguration.Provider, AppFunctionHostProvider {

    /**
     * Built on first use; its asset root is resolved through ManifestReader from the same "ai-app"
     * name passed to ContainerConfig.
     */
    override val appFunctionHost: AppFunctionHost by lazy {
        AppFunctionHost(
            context = this,
            assetRoot = ManifestReader.resolveAssetDir(this, "ai-app"),
            compiledContractHash = GeneratedFunctionRegistry.CONTRACT_HASH,
        )
    }

    /**
     * Depends on appFunctionHost, so reading this property also builds the host if it doesn't
     * exist yet.
     */
    override val appFunctionConfiguration by lazy {
        GeneratedFunctionRegistry.configuration(appFunctionHost)
    }

    override fun onCreate() {
        // Called before super.onCreate() so the mark comes before the rest of this method's
        // startup work.
        ContainerMetrics.markApplicationCreated()
        super.onCreate()
        val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        Capsule.init(
            this,
            ContainerConfig(
                debug = debuggable,
                assetRoot = "ai-app",
                virtualHost = ContainerConfig.virtualHostFor(debuggable),
            ),
        )
    }
}
