/*
 * Holds a single integer port and no other connection data.
 */
package com.zennenix.ability.mcp.model

data class ConnectionInfo(
    val port: Int,
)
