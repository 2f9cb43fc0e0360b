/*
 * Reads and writes strings in one private preferences file; a missing key gives null, and apply
 * saves writes asynchronously.
 */
package com.gallabex.katong

import android.content.Context

object SharePayed {

    private fun prefs(context: Context) = context.getSharedPreferences("SharePayed", Context.MODE_PRIVATE)

    fun getString(key: String, context: Context): String? = prefs(context).getString(key, null)

    fun putString(key: String, value: String, context: Context) = prefs(context).edit().putString(key, value).apply()
}
