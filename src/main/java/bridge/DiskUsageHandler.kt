/*
 * Answers "getDisk" with the total and free space of the data partition, in whole megabytes,
 * measured through StatFs.
 */
package bridge

import android.os.Environment
import android.os.StatFs
import app.bridge.WebContainerState
import org.json.JSONObject

/**
 * 存储空间信息：使用 StatFs 计算内部存储总量与可用量。
 */
class DiskUsageHandler : ApiHandler {
    override val name: String = "getDisk"

    override suspend fun handle(state: WebContainerState, params: JSONObject): Any? {
        // 计算存储空间信息
        val stat = StatFs(Environment.getDataDirectory().path)
        // The Long getters keep block count times block size from overflowing on large storage.
        val total = stat.blockCountLong * stat.blockSizeLong
        val avail = stat.availableBlocksLong * stat.blockSizeLong
        // Integer division rounds down, so 1,572,864 bytes (1.5 MiB) is reported as 1.
        return mapOf(
            "totalMB" to total / (1024 * 1024),
            "availMB" to avail / (1024 * 1024)
        )
    }
}
