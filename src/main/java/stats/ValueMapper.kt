/*
 * Looks up a key in the given map; an absent key returns null.
 */
package stats

import java.util.LinkedHashMap

abstract class ValueMapper(private val valueMap: LinkedHashMap<Any, Any>) {
    fun fromString(key: Any): Any? = valueMap[key]
}
