/*
 * Stateless function object that strips leading and trailing whitespace from a plot text.
 */
package app.zenrinia

internal object PlotTrimmer : (String) -> String {
    override fun invoke(plot: String) = plot.trim()
}
