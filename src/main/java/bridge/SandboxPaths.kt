/*
 * Checks that a path resolves, after canonicalizing, inside the app's files or cache directory.
 */
package bridge

import app.bridge.WebContainerState
import java.io.File

object SandboxPaths {
  fun resolveAppFile(state: WebContainerState, filePath: String): File {
    val file = File(filePath).canonicalFile
    val roots = listOf(state.requireActivity().filesDir.canonicalFile, state.requireActivity().cacheDir.canonicalFile)
    // The separator suffix keeps a sibling such as filesX from passing as inside files.
    val inside = roots.any { file.path == it.path || file.path.startsWith(it.path + File.separator) }
    require(inside) { "invalid filePath" }
    file.parentFile?.mkdirs()
    return file
  }
}
