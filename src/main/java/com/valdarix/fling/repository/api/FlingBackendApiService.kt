/*
 * Holds an Android context and a base URL; it declares no members.
 */
package com.valdarix.fling.repository.api

import android.content.Context

class FlingBackendApiService(private val context: Context, private val baseUrl: String)
