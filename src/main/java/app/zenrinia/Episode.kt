/*
 * Holds one episode's id, season, number, title, ext and nullable plot, compared by value as a
 * data class.
 */
package app.zenrinia

data class Episode(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val ext: String,
    val plot: String?,
)
