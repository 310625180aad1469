/*
 * Tool summary that needs only a name and description, while the other fields default to null,
 * empty or zero.
 */
package com.zennenix.ability.mcp.model

data class McpTool(
    val name: String,
    val description: String,
    val score: Float? = null,
    val permissions: List<String> = emptyList(),
    val timeoutSec: Int = 0,
    val packageName: String? = null,
)
