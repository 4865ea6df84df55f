/*
 * Turns text into a QR code bitmap using the ZXing QRCodeWriter. The writer's bit matrix is copied
 * pixel by pixel into an ARGB bitmap, and any text the writer rejects gives null instead of an
 * error.
 */
package app.zenrinia

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** The QR code of the buy address, for scanning from a TV screen. */
object LicenceQr {

    /**
     * A [size]×[size] bitmap of the QR code for [text]: black modules on white inside the
     * writer's quiet zone. Null when the text cannot be encoded.
     */
    fun bitmap(text: String, size: Int): Bitmap? {
        val matrix = try {
            QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        } catch (e: Exception) {
            // Any exception from the writer gives null, for example text too long for a QR code,
            // so callers only need a null check.
            return null
        }
        // The writer grows the matrix when the code needs more modules than size allows.
        val width = matrix.width
        val height = matrix.height
        // Pixel i is column i % width and row i / width, filled row by row as createBitmap expects
        // for a stride equal to width. Example: with width 200, i = 401 is column 1 of row 2.
        val pixels = IntArray(width * height) { i ->
            if (matrix.get(i % width, i / width)) Color.BLACK else Color.WHITE
        }
        // The bitmap takes the matrix's size, so it can be larger than the size asked for.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
