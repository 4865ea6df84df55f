package app.zenrinia

object ParentalGate {

    /** Without a PIN there's nothing to gate; with one set and settings locked, unlock is required. */
    fun allowSettings(pinSet: Boolean, settingsLocked: Boolean, unlocked: Boolean): Boolean {
        // Without a PIN this allows settings whatever the other two flags say.
        if (!pinSet) return true
        if (!settingsLocked) return true
        return unlocked
    }
}
