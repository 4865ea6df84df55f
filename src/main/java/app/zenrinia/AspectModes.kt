package app.zenrinia

/** Selectable aspect modes, in order. */
object AspectModes {
    /** (aspectMode id, display label resource). */
    val all: List<Pair<String, Int>> = listOf(
        "fit" to R.string.aspect_fit,
        "fill" to R.string.aspect_fill,
        "zoom" to R.string.aspect_zoom,
        "16:9" to R.string.aspect_169,
        "4:3" to R.string.aspect_43,
    )
}
