package com.zenlavan.functions

import com.zenlavan.bundlekit.FunctionContract

/** What one call runs: the bundle's function contract and its entry script. */
data class FunctionSnapshot(val contract: FunctionContract, val script: String, val appVersion: String)
