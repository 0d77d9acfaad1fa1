/*
 * Builds the Base64 (no line wrap) encoding of a UTF-8 JSON error object holding the code, the
 * optional message and a fixed os field of Android, for bridge error replies.
 */
package bridge

import android.util.Base64
import errors.ErrorCode
import org.json.JSONObject
import java.nio.charset.StandardCharsets

object ErrorResponses {
    @JvmStatic
    fun buildErrorResponse(errCode: ErrorCode, errMessage: String?): String {
        return JSONObject().apply {
            this.put("code", errCode)
            if (errMessage != null)
                this.put("message", errMessage)
            this.put("os", "Android")
        }.toString().toByteArray(StandardCharsets.UTF_8)
            .let {
                return Base64.encodeToString(it, Base64.NO_WRAP)
            }
    }
}
