package com.zennenix.ability.mcp.internal

import com.zennenix.ability.mcp.model.McpException
import java.io.IOException

/**
 * 何时重新握手（handshake）再重试：
 *  - McpException code 0；
 *  - McpException code -1：传输层失败（如 X-Mcp-Nonce 不匹配）；
 *  - java.io.IOException：兜底。
 */
internal object RetryPolicy {
    /**
     * Any other code, such as -2 from a failed handshake, returns false, as does any other
     * Throwable.
     */
    fun shouldRehandshake(e: Throwable): Boolean = when (e) {
        is McpException -> e.code == -1 || e.code == 0
        is IOException -> true
        else -> false
    }
}
