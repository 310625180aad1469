package aiapp.util

import java.io.File

/**
 * 已装配的完整包。
 * - source = "apk-assets"：从内置 assets/ 读（默认）。
 * - source = "private-bundle"：宿主验证后从本地私有热更包读。
 */
data class PreparedBundle(
    val manifest: AiAppManifest,
    val assetRoot: String,
    val source: String,
    val dir: File?,
    val fileHashes: Map<String, String>,
)
