package aiapp.util

/** The single failure type of bundle loading and verification. */
class BundleException(message: String) : Exception(message)
