/*
 * Reports device memory for getMemory: available and total memory in whole mebibytes, truncated by
 * integer division, plus the system low-memory flag.
 */
package bridge

import app.bridge.WebContainerState
import org.json.JSONObject

class MemoryInfoHandler : ApiHandler {
  override val name = "getMemory"
  override val category: String? = null
  override suspend fun handle(state: WebContainerState, json: JSONObject): Any? {
    val info = android.app.ActivityManager.MemoryInfo()
    (state.requireActivity().getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager).getMemoryInfo(info)
    return mapOf("availMB" to info.availMem / 1048576L, "totalMB" to info.totalMem / 1048576L, "lowMemory" to info.lowMemory)
  }

}
