/*
 * Rejection error that applyIncoming catches, turning its message into the reason.
 */
package com.zenlavan.bundlekit

class BundleVerifyException(message: String) : IllegalStateException(message)
