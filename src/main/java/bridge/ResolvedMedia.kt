/*
 * Holds a media file path together with the URL for it.
 */
package bridge

data class ResolvedMedia(val path: String, val url: String)
