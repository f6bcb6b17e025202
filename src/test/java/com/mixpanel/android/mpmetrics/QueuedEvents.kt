package com.mixpanel.android.mpmetrics

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Reads the events that the analytics client has queued for its server, through the client's own database class (a connection of our own: the client closes its one between writes). */
object QueuedEvents {
    fun of(context: Context, token: String): List<JSONObject> {
        val data = MPDbAdapter(context).generateDataString(MPDbAdapter.Table.EVENTS, token, true)
            ?: return emptyList()
        val array = JSONArray(data[1])
        return (0 until array.length()).map { array.getJSONObject(it) }
    }
}
