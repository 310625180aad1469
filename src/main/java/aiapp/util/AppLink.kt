/*
 * Pairs a resolved target URL with an optional, non-blank "from" label.
 */
package aiapp.util

data class AppLink(
    val url: String,
    val from: String?,
)
