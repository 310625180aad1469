/*
 * Pairs an application id with its awaited result and cancellable timeout runnable.
 */
package bridge

import kotlinx.coroutines.CompletableDeferred

data class PairRequest(
    val applicationId: String,
    @JvmField val deferred: CompletableDeferred<Any?>,
    @JvmField var timeoutTask: Runnable? = null,
)
