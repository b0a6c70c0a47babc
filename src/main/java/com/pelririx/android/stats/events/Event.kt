/*
 * The key constructor stores the enum's name, and null params become an empty object. asJson is
 * the form StatsPayload sends, and persistToDb reads its "id".
 */
package com.pelririx.android.stats.events

import org.json.JSONObject

/**
 * One stored event; id is the database row, 0 until stored.
 */
class Event(
    val name: String,
    val params: JSONObject,
    val created: Long = System.currentTimeMillis(),
    val id: Long = 0
) {
    constructor(key: InternalEventKey, params: Map<String, Any?>?) :
        this(key.name, JSONObject(params ?: emptyMap<String, Any?>()))

    fun asJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("event", name)
        .put("created", created)
        .put("params", params)
}
