package com.zennenix.ability.mcp.model

/**
 * [McpCallResult.errorCode] 的取值常量。
 */
object McpErrorCodes {
    /** 服务端身份不匹配 */
    const val SERVER_IDENTITY_MISMATCH = -1
    /** 传输层异常 */
    const val TRANSPORT = 0
    /** 握手失败 */
    const val HANDSHAKE_FAILED = -2
    /** 401：未授权 */
    const val UNAUTHORIZED = 401
    /** 403：权限不足 */
    const val PERMISSION_DENIED = 403
    /** 404：工具不存在 */
    const val TOOL_NOT_FOUND = 404
    /** 419：token 过期 */
    const val TOKEN_EXPIRED = 419
    /** 429：限流 */
    const val RATE_LIMITED = 429
    /** 503：服务端忙 */
    const val SERVER_BUSY = 503
}
