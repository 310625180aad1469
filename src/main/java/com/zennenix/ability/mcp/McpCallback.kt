package com.zennenix.ability.mcp

/**
 * Java 友好的回调接口. Kotlin 调用方请用 [AbilityMcpClient] 直接拿
 * Result. 所有回调都在主线程上分发, 方便直接驱动 UI, 无需手动 post.
 */
interface McpCallback<T> {
    /**
     * Neither method fires for calls cancelled by close.
     */
    fun onSuccess(result: T)

    /**
     * @param code JSON-RPC error code (来自 McpException.code; 普通
     *   传输错误映射到 0).
     * @param message 人类可读信息.
     */
    fun onError(code: Int, message: String)
}
