/*
 * PgFlowMapper joins a stored base URL with a prefix and a path to form a pay API URL.
 * UrlValidator accepts only URLs that parse and use http or https.
 */
package util

import events.ObjectFactory
import flow.FlowTypes
import model.ConfigProvider
import java.net.URL

object PgFlowMapper {
    /** The pay API's base URL setting, in ConfigProvider's preferences. No default: unset, calls fail. */
    const val SP_BASE_URL = "api_base_url"

    fun ordinal(flow: FlowTypes.Primary) = flow.ordinal

    fun buildUrl(factory: ObjectFactory, prefix: String, path: String): String =
        factory.get(ConfigProvider::class.java).sharedPreferences.get().getString(SP_BASE_URL, "").orEmpty().trimEnd('/') + prefix + path
}

object UrlValidator {
    fun isValidUrl(url: String) = try {
        URL(url).protocol in listOf("http", "https")
    } catch (e: Exception) {
        false
    }
}
