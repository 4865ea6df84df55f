package app.zenrinia

internal class ChannelLockAction(
    private val locked: Boolean,
    private val activity: MainActivity,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        // Unlocking needs the PIN; locking asks for it too, or for a new one when none is set.
        if (locked) activity.requirePin(ChannelUnlockAction(activity, channel)) else activity.lockChannel(channel)
    }
}
