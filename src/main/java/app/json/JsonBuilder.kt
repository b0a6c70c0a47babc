package app.json

import org.json.JSONObject

// Builder pattern used for JSON.
class JsonBuilder(init: JsonBuilder.() -> Unit) : JSONObject() {
    init {
        // Runs the init lambda with this object as receiver, so its put() calls fill the object.
        init()
    }
}
