package com.zenlavan.container

import android.content.Context
import java.io.File

/**
 * Global container state, set via [init].
 */
object Capsule {

    /**
     * Each field is volatile. config is an immutable data class replaced whole, so readers see
     * either the old or the new snapshot.
     */
    @Volatile
    private var app: android.app.Application? = null

    /** Container config. Replaced by [init], [updateAssetRoot] and [updateLocalBundleDir]. */
    @Volatile
    var config: ContainerConfig = ContainerConfig()
        private set

    /**
     * Optional override for the container entry URL.
     */
    @Volatile
    var entryUrlOverride: ((Context) -> String)? = null

    fun init(
        application: android.app.Application,
        config: ContainerConfig = ContainerConfig(),
    ) {
        app = application
        this.config = config
    }

    /**
     * True once init has run. Nothing here resets it.
     */
    fun isInitialized(): Boolean = app != null

    /** Replaces the asset root in [config]. */
    internal fun updateAssetRoot(assetRoot: String) {
        config = config.copy(assetRoot = assetRoot)
    }

    /** Points [config] at the on-disk bundle dir and its file hashes. */
    internal fun updateLocalBundleDir(dir: File?, fileHashes: Map<String, String> = emptyMap()) {
        // A null dir clears the local bundle, and the hashes default to empty.
        config = config.copy(localBundleDir = dir, localFileHashes = fileHashes)
    }
}
