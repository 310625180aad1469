// Stand-in for androidx.appfunctions' AppFunctionConfiguration: the system's AppFunctions service,
// which would read this configuration, is a host that isn't here. Only the members the app calls.
package androidx.appfunctions.service

/** The configuration an app hands to the AppFunctions service; it holds nothing here. */
class AppFunctionConfiguration private constructor() {
    /** Implemented by the Application that serves app functions. */
    interface Provider {
        val appFunctionConfiguration: AppFunctionConfiguration
    }

    class Builder {
        fun build(): AppFunctionConfiguration = AppFunctionConfiguration()
    }
}
