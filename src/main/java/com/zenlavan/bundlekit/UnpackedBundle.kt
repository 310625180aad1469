/*
 * Pairs a bundle identity with an app directory; unlike HotfixResult, identity is never null here.
 */
package com.zenlavan.bundlekit

import java.io.File

data class UnpackedBundle(
    val identity: BundleIdentity,
    val appDir: File
)
