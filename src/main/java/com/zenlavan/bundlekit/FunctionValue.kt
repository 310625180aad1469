/*
 * Value type kept as a string, non-nullable by default; a trailing "[]" marks an array, so "int[]"
 * has element type "int".
 */
package com.zenlavan.bundlekit

data class FunctionValue(val type: String, val nullable: Boolean = false) {
    val isArray: Boolean get() = type.endsWith("[]")
    val elementType: String get() = if (isArray) type.dropLast(2) else type
}
