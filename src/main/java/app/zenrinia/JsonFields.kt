/*
 * Reads a JSON text into a flat map from top-level field names to value text. It uses org.json's
 * tokener so that any content after the first value can be detected.
 */
package app.zenrinia

import org.json.JSONObject
import org.json.JSONTokener

/** The top-level fields of one JSON object as text, for the licence token's claims. */
object JsonFields {

    /**
     * Field name to value text, or null unless [text] is exactly one JSON object. Strings come
     * unescaped, numbers and booleans as their literal text; a `null` value leaves its field
     * out, so it reads as missing.
     */
    fun readObject(text: String): Map<String, String>? = try {
        val tokener = JSONTokener(text)
        // A top-level value that is not an object, such as an array, string or number, gives null
        // here.
        val obj = tokener.nextValue() as? JSONObject
        // Anything after the object other than white space makes it no single object.
        if (obj == null || tokener.nextClean() != '\u0000') null
        else obj.keys().asSequence()
            .filterNot { obj.isNull(it) }
            .associateWith { obj.get(it).toString() }
    } catch (e: Exception) {
        // Malformed JSON makes the tokener throw, and that also gives null.
        null
    }
}
