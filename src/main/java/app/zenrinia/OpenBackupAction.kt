/*
 * Launches openBackup with the MIME types JSON, any text, or anything.
 */
package app.zenrinia

internal class OpenBackupAction(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.openBackup.launch(arrayOf("application/json", "text/*", "*/*"))
    }
}
