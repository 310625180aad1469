package app.bridge

/** Error code and message of a failed MCP tool call. */
data class McpToolFailure(
    val code: Int,
    val message: String,
)
