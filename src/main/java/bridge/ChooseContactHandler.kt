/*
 * Lets a page pick one device contact and returns its name and phone numbers. After the contact
 * permission request, it suspends while the activity's contact picker runs, resuming through a
 * callback stored in state.callbacks, then queries the content resolver for the display name and
 * every phone row of that contact.
 */
package bridge

import android.net.Uri
import android.provider.ContactsContract
import app.bridge.CancelException
import app.bridge.ClearHandlerCallback
import app.bridge.UriContinuationCallback
import app.bridge.WebContainerState
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class ChooseContactHandler : ApiHandler {
    override val name = "chooseContact"
    override val category = "contact"

    override suspend fun handle(state: WebContainerState, json: JSONObject): Any? {
        state.permissions.request("contact", null)

        // A null Uri from the picker ends the call with CancelException.
        val uri = suspendCancellableCoroutine<Uri?> { cont ->
            state.callbacks.pickContactCallback = UriContinuationCallback(cont)
            state.callbacks.contactPickLauncher.launch(null)
            cont.invokeOnCancellation(ClearHandlerCallback(state.callbacks))
        } ?: throw CancelException()

        val resolver = state.requireActivity().contentResolver
        var displayName = ""
        resolver.query(uri, arrayOf(ContactsContract.Contacts.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) displayName = cursor.getString(0) ?: ""
        }

        val phones = mutableListOf<String>()
        // The picked Uri's last path segment serves as the contact id for the phone query; without
        // one, no phones are collected.
        val contactId = uri.lastPathSegment
        if (!contactId.isNullOrBlank()) {
            resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                arrayOf(contactId),
                null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val num = cursor.getString(0) ?: ""
                    if (num.isNotBlank()) phones += num
                }
            }
        }

        // phoneNumber is the first number found and phoneNumberList joins them all, so two rows
        // "111" and "222" give "111,222".
        return mapOf(
            "displayName" to displayName,
            "phoneNumber" to (phones.firstOrNull() ?: ""),
            "phoneNumberList" to phones.joinToString(","),
        )
    }
}
