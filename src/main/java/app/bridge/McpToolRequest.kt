/*
 * Pairs a failure with an optional package and label; toKey gives code:package, for example
 * 401:null.
 */
package app.bridge

data class McpToolRequest(
    val failure: McpToolFailure,
    val packageName: String?,
    val abilityLabel: String?,
) {
    fun toKey(): String = "${failure.code}:$packageName"

    override fun toString(): String =
        "Request(failure=$failure, packageName=$packageName, abilityLabel=$abilityLabel)"
}
