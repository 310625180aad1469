package runtime

import aiapp.util.PreparedBundle

/** A bundle ready to show: its asset root, the loaded bundle and the JS SDK source (null when absent). */
data class PreparedRuntime(val assetRoot: String, val bundle: PreparedBundle, val sdkSource: String?)
