/*
 * Whether a hotfix was applied and why, plus its app directory; identity may be null.
 */
package com.zenlavan.bundlekit

import java.io.File

data class HotfixResult(
    val applied: Boolean,
    val reason: String,
    val identity: BundleIdentity?,
    val appDir: File
)
