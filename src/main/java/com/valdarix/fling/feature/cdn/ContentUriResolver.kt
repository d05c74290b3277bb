package com.valdarix.fling.feature.cdn

import android.net.Uri
import javax.inject.Inject

/**
 * Content ids (paths of chapter files, audio and covers on the content server) to URIs under the server's base URL.
 * The base URL is the setting [BASE_URL_SETTING] (a system property); unset, it is the local content server started
 * over the user's data folder on this machine.
 */
class ContentUriResolver @Inject constructor() {
    fun resolve(contentId: String): Uri = uriOf(contentId)

    companion object {
        const val BASE_URL_SETTING = "fling.content.url"

        val baseUrl: String by lazy { System.getProperty(BASE_URL_SETTING) ?: LocalContentServer.start() }

        /** A full URI stays as it is; anything else is a content id under [baseUrl]. */
        fun uriOf(ref: String): Uri =
            Uri.parse(if ("://" in ref) ref else baseUrl.trimEnd('/') + "/" + ref.trimStart('/'))
    }
}
