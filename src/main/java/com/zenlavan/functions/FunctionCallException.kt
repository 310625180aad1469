package com.zenlavan.functions

/** A refused function call that answers with its own result [code]. */
class FunctionCallException(val code: Int, message: String) : RuntimeException(message)
