/*
 * Holds a context and the local storage; it declares no members.
 */
package com.valdarix.fling.domain.data

import android.content.Context

class AppResources(private val context: Context, private val localStorage: AppLocalStorage)
