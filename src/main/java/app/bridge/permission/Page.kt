/*
 * One page of records with its 1-based page number, page size and overall record total.
 */
package app.bridge.permission

data class Page(val records: List<AbilitySecurity>, val current: Int, val size: Int, val total: Int)
