package app.zenrinia

/** Labels for the built-in group rows. */
data class GroupLabels(
    val all: String,
    val favourites: String,
    val recent: String,
    /** Suffix appended to a locked group's name. */
    val lockedSuffix: String,
)
