package app.zenrinia

internal class LockOffAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.prefs.setSettingsLocked(false)
        // Marks this session unlocked as well as clearing the stored lock flag.
        Session.setSettingsUnlocked(true)
        activity.toast(R.string.settings_locked_off)
    }
}
