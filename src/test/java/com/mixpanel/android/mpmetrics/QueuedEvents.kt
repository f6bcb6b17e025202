package com.mixpanel.android.mpmetrics

import android.content.Context
import android.database.sqlite.SQLiteException
import org.json.JSONArray
import org.json.JSONObject

/** Reads the events that the analytics client has queued for its server, through the client's own database class (a connection of our own: the client closes its one between writes). */
object QueuedEvents {
    fun of(context: Context, token: String): List<JSONObject> {
        // While the client's own thread still creates its database, nothing is read yet: the caller asks again.
        val data = try {
            MPDbAdapter(context).generateDataString(MPDbAdapter.Table.EVENTS, token, true)
        } catch (creating: SQLiteException) {
            null
        } ?: return emptyList()
        val array = JSONArray(data[1])
        return (0 until array.length()).map { array.getJSONObject(it) }
    }
}
