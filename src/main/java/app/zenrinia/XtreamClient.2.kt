package app.zenrinia

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.flexString(name: String): String {
    if (!has(name) || isNull(name)) return ""
    return when (val value = opt(name)) {
        null -> ""
        is String -> value
        is Number -> {
            val d = value.toDouble()
            if (d % 1.0 == 0.0) d.toLong().toString() else value.toString()
        }
        else -> value.toString()
    }
}

private fun JSONObject.flexId(name: String): String {
    if (!has(name) || isNull(name)) return ""
    return when (val value = opt(name)) {
        null -> ""
        is JSONArray -> if (value.length() == 0) "" else {
            val first = value.opt(0)
            if (first == null || first == JSONObject.NULL) "" else if (first is Number) {
                val d = first.toDouble()
                if (d % 1.0 == 0.0) d.toLong().toString() else first.toString()
            } else first.toString()
        }
        is JSONObject -> value.flexString("category_id").ifBlank { value.flexString("") }
        else -> flexString(name)
    }
}

internal fun JSONObject.flexInt(name: String): Int {
    if (!has(name) || isNull(name)) return 0
    return when (val value = opt(name)) {
        null -> 0
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: 0
        else -> 0
    }
}
