/*
 * Lists up to "limit" videos for "getVideoList". It checks the limit, requests album permission
 * for listVideo, queries on the IO dispatcher and returns the list under "videos".
 */
package bridge

import app.bridge.WebContainerState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 视频列表：支持 limit 参数（1~200）。
 */
class VideoListHandler : ApiHandler {
    override val name: String = "getVideoList"
    override val category: String? = "album"

    override suspend fun handle(state: WebContainerState, params: JSONObject): Any? {
        // 校验 limit 参数
        val limit = params.optInt("limit", 100)
        // A missing limit defaults to 100. Values of 0, negatives and anything above 200 are
        // rejected before any permission request.
        if (limit !in 1..200) throw IllegalArgumentException("invalid limit")
        
        // 请求相册权限
        state.permissions.request("album", "listVideo")
        
        // 查询视频，失败时以另一种方式重试
        val videos = withContext(Dispatchers.IO) {
            val activity = state.requireActivity()
            try {
                // If the query with true throws IllegalArgumentException, it runs once more with
                // false. Any other exception propagates.
                MediaUtils.queryVideos(activity, limit, true)
            } catch (ex: IllegalArgumentException) {
                MediaUtils.queryVideos(activity, limit, false)
            }
        }
        return mapOf("videos" to videos)
    }
}
