/*
 * A named, described group of fields, of the same kind used for function parameters.
 */
package com.zenlavan.bundlekit

data class FunctionObject(
    val name: String,
    val description: String,
    val properties: List<FunctionField>
)
