/*
 * Series entry: id, name, optional cover and plot, and its category.
 */
package app.zenrinia

data class SeriesShow(
    val id: String,
    val name: String,
    val cover: String?,
    val category: String,
    val plot: String?
)
