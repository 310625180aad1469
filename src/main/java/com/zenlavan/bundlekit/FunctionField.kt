/*
 * One named, described field with its value type, required unless stated otherwise.
 */
package com.zenlavan.bundlekit

data class FunctionField(
    val name: String,
    val value: FunctionValue,
    val description: String,
    val required: Boolean = true
)
