package com.zennenix.ability.mcp.model

/**
 * 工具调用结果。失败时 success=false，errorCode 为错误码，errorMsg 为错误信息。
 * errorCode 枚举见 [McpErrorCodes]。
 *
 * [meta] 为附加元数据，可能为 null。
 */
data class McpCallResult(
    val success: Boolean,
    val content: String?,
    val structuredContent: Any?,
    val errorCode: Int,
    val errorMsg: String?,
    val meta: Map<String, Any>? = null,
) {
    /** 语义别名：success == false 即错误 */
    val isError: Boolean get() = !success
}
