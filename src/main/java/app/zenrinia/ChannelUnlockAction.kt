/*
 * Unlocks the channel; ChannelLockAction hands it to requirePin rather than calling it.
 */
package app.zenrinia

internal class ChannelUnlockAction(
    private val activity: MainActivity,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() = activity.setChannelLocked(channel, false)
}
