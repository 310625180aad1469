package com.zenlavan.functions

import java.io.IOException

/** One HTTP request of ctx.fetch; the runtime has already checked the URL. */
data class FetchRequest(val url: String, val method: String, val headers: Map<String, String>, val body: String?)

/** The answer to a [FetchRequest]: header names in lower case. */
data class FetchResponse(val status: Int, val headers: Map<String, String>, val body: String?)

/** Performs ctx.fetch requests. It blocks, and follows no redirect itself. */
interface FunctionNetwork {
    @Throws(IOException::class)
    fun fetch(request: FetchRequest, timeoutMs: Long): FetchResponse
}
