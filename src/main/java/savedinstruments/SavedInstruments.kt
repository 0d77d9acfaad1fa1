/*
 * Models the saved-instruments answer on top of JsonBody, with ResponseType naming its three
 * outcomes.
 */
package savedinstruments

import model.JsonBody
import org.json.JSONObject

enum class ResponseType { CONSENT_NOT_GRANTED_TO_APP, INSTRUMENTS_LIST_AVAILABLE, INVALID }

class SavedInstrument : JsonBody() {
    /**
     * Only an exact true passes, so a missing or null "isAvailable" counts as unavailable.
     */
    fun isAvailable() = get<Boolean?>("isAvailable") == true
}

class SavedInstrumentsResponse : JsonBody() {
    /** The parsed "instrumentList", once read. */
    var instruments: List<SavedInstrument>? = null

    /**
     * Re-reads the nested "details" object as a JsonBody of its own, built with this body's
     * objectFactory.
     */
    fun details(): JsonBody = fromJsonString(getOrNull<JSONObject>(json, "details")?.toString(), objectFactory, JsonBody::class.java)
}
