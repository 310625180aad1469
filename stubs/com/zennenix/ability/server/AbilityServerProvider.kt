// Stand-in for the Ability app (another app, not here): its handshake ContentProvider at
// content://com.zennenix.ability.mcp/handshake. It answers only an api key it issued, with the port
// and nonce of its loopback MCP server (AbilityMcpServer). The app itself never declares this
// authority; tests register the provider as the installed Ability app would be.
package com.zennenix.ability.server

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.util.concurrent.ConcurrentHashMap

class AbilityServerProvider : ContentProvider() {
    private var server: AbilityMcpServer? = null

    override fun onCreate() = true

    /** The selection is the bare column "api_key"; the key is selectionArgs[0]. An unknown key gets null. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        if (uri.lastPathSegment != "handshake" || selectionArgs?.firstOrNull() !in issuedKeys) return null
        val running = synchronized(this) { server ?: AbilityMcpServer(context!!).also { server = it } }
        return MatrixCursor(arrayOf("port", "nonce")).apply { addRow(arrayOf<Any>(running.port, running.nonce)) }
    }

    /** Stops the server; the next handshake starts a new one on a new port with a new nonce. */
    override fun shutdown() = synchronized(this) { server?.close(); server = null }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /** The api keys the Ability cloud issued to calling apps; the server accepts only these. */
        val issuedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }
}
