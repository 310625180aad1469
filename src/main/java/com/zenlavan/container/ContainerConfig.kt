package com.zenlavan.container

import java.io.File

/**
 * Configuration for the AI App container.
 */
data class ContainerConfig(
    val debug: Boolean = false,
    /**
     * Asset path root. Defaults to [DEFAULT_ASSET_ROOT].
     */
    val assetRoot: String = DEFAULT_ASSET_ROOT,
    /**
     * Virtual host for asset loading.
     */
    val virtualHost: String = VIRTUAL_HOST_TEST,
    /** Storage quota in bytes. Default 5 MB. */
    val storageQuotaBytes: Long = 5 * 1024 * 1024L,
    /**
     * On-disk bundle directory, or null.
     */
    val localBundleDir: File? = null,
    /**
     * Hashes of the local bundle's files, keyed by path.
     */
    val localFileHashes: Map<String, String> = emptyMap(),
) {
    companion object {
        /** Default asset path root. */
        const val DEFAULT_ASSET_ROOT = "ai-app"

        /**
         * Virtual hosts for production and test.
         */
        const val VIRTUAL_HOST_PROD: String = "appassets.shell-prod.example"
        const val VIRTUAL_HOST_TEST: String = "appassets.shell-test.example"

        /**
         * The virtualHost constructor default is always the test host, whatever debug is set to.
         * This picks the host by debug instead, giving the production host when debug is false.
         */
        fun virtualHostFor(debug: Boolean): String =
            if (debug) VIRTUAL_HOST_TEST else VIRTUAL_HOST_PROD

        /**
         * Shell version and build.
         */
        const val SHELL_VERSION: String = "1.1.0"
        const val SHELL_BUILD: String = "unknown"

        /** JS interface name. */
        const val JS_INTERFACE = "CapsuleBridge"

        /** Log tag. */
        const val TAG = "Capsule"
    }
}
