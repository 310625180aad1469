/*
 * Metadata of a verified bundle. Hotfix compares its versionCode against installed bundles.
 */
package com.zenlavan.bundlekit

data class BundleIdentity(
    val applicationId: String,
    val name: String,
    val version: String,
    val versionCode: Int,
    val packageName: String,
    val signature: String,
    val entry: String,
)
