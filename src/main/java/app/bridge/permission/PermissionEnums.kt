package app.bridge.permission

/** How an ability is authorised: no prompt, prompt with once/deny, or prompt with always/once/deny. */
enum class SecurityOption { PASS, TWO_OPTIONS, THREE_OPTIONS }

/** The user's answer in the ability dialog. */
enum class DialogResult { ALLOW_ALWAYS, ALLOW_ONCE, DENY }

/** A stored ability grant. */
enum class GrantState { ALWAYS_ALLOW, DENIED }

/** Protection level of a permission scope; its lower-case name is reported to the page. */
enum class PermissionProtection { DANGEROUS, NORMAL, NONE }

/** State of a permission scope as reported to the page. */
enum class PermissionState { GRANTED, NOT_REQUIRED, DENIED, PERMANENTLY_DENIED, UNKNOWN }

/** Whether every Android permission of a scope must be granted, or any one of them. */
enum class GrantMode { ALL, ANY }
