/*
 * Holds one search result: its kind, title, detail and referenced id.
 */
package app.zenrinia

data class SearchHit(
    val kind: String,
    val title: String,
    val detail: String,
    val refId: String
)
