/*
 * Finds a tool's package name by trying describeTool first, then searching listTools for an exact
 * name match; each candidate must match the dotted-name pattern. The describe step stores the
 * display name in the shared ref, so a failed describe clears it.
 */
package app.bridge

import com.zennenix.ability.mcp.AbilityMcpClient
import kotlin.jvm.internal.Ref

class McpToolPackageLookup(
    private val toolName: String,
    private val client: AbilityMcpClient,
    private val displayNameRef: Ref.ObjectRef<String?>,
) {
    suspend fun resolvePackageName(): String? {
        if (toolName.isBlank()) return null
        val detail = client.describeTool(toolName).getOrNull()
        displayNameRef.element = detail?.displayName
        // Only dotted Java-style package names are accepted.
        detail?.packageName
            ?.takeIf { raw -> Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+").matches(raw) }
            ?.let { return it }
        // Reached when the detail is missing or its package fails the pattern, such as a single
        // segment like app.
        return client.listTools().getOrNull()
            ?.firstOrNull { tool -> tool.name == toolName }
            ?.packageName
            ?.takeIf { raw -> Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+").matches(raw) }
    }
}
