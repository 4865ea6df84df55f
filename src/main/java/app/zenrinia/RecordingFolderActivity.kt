package app.zenrinia

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * Lets the user pick a folder for recordings. Pick a folder → stored as the
 * recording tree; cancel → nothing changes. Either way it finishes itself.
 */
class RecordingFolderActivity : AppCompatActivity() {

    /**
     * Registered as a property so it exists before the activity starts; registering after that is
     * not allowed.
     */
    private val pick = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) {
            // Cancel leaves the stored tree unchanged.
            finish()
            return@registerForActivityResult
        }
        // Keep read and write access to the folder across restarts.
        contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        // Saved only after the permission is taken, so the stored URI is still usable after a
        // restart.
        Prefs(this).setRecordingTreeUri(uri.toString())
        Toast.makeText(this, R.string.recording_folder_set, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null means no starting folder for the picker. A recreated screen gets the result of the
        // picker it already opened.
        if (savedInstanceState == null) pick.launch(null)
    }
}
