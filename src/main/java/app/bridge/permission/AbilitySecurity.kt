/*
 * One security record per ability, where only abilityName is required and the other fields may be
 * null.
 */
package app.bridge.permission

data class AbilitySecurity(val abilityName: String, val dataLevel: String?, val appName: String?, val redLine: Int?)
