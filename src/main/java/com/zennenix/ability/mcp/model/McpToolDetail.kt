/*
 * Unlike McpTool, this has no defaults, so every field must be passed, and the input schema,
 * output schema and extra data are kept as nullable strings.
 */
package com.zennenix.ability.mcp.model

data class McpToolDetail(
    val name: String,
    val displayName: String,
    val description: String,
    val inputSchemaJson: String?,
    val outputSchemaJson: String?,
    val permissions: List<String>,
    val timeoutSec: Int,
    val packageName: String?,
    val functionName: String?,
    val callType: String?,
    val abilityId: Int,
    val extraJson: String?,
)
