/*
 * Immutable metadata for one function: its handler, version, parameter fields, output type,
 * timeout in milliseconds and required host capabilities.
 */
package com.zenlavan.bundlekit

data class FunctionDefinition(
    val id: String,
    val method: String,
    val handler: String,
    val version: Int,
    val description: String,
    val parameters: List<FunctionField>,
    val output: FunctionValue,
    val outputDescription: String,
    val timeoutMs: Long,
    val hostCapabilities: Set<String>
)
