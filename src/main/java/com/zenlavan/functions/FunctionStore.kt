package com.zenlavan.functions

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/** The persistent document that app functions read and write through ctx.storage. */
interface FunctionStore {
    /** Throws [FunctionCallException] when the functions may not touch the store now. */
    fun checkAccess()

    /** The whole document, `{}` when nothing is stored yet. */
    @Throws(IOException::class, JSONException::class)
    fun read(): JSONObject

    /** Replaces the whole document atomically. */
    @Throws(IOException::class)
    fun commit(document: JSONObject)
}
