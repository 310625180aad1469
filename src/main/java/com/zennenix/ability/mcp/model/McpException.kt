/*
 * Exception that carries an integer code alongside the message passed to Exception.
 */
package com.zennenix.ability.mcp.model

class McpException(val code: Int, message: String) : Exception(message)
