/*
 * Puts a channel logo into an ImageView by trying, in order, a bitmap decoded from a local file
 * path, a Coil request for any other non-blank string, and finally a generated rounded tile
 * showing up to two initials. bind first clears any Coil request still pending on the view, so a
 * reused view does not take a late image from an earlier logo. loader builds a separate
 * ImageLoader with a memory cache capped at 15% and a 64 MB disk cache under the app cache
 * directory. That loader ignores HTTP cache headers.
 */
package app.zenrinia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView

import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest

/**
 * Channel logo loading: remote URLs through Coil, local paths, or a branded initials
 * fallback when there is no logo at all. Remote logos that fail to load show the
 * generic channel-logo drawable.
 */
object ChannelLogos {

    /**
     * The crop flag only picks the scale type; the same three sources are tried either way.
     */
    fun bind(image: ImageView, logo: String?, name: String? = null, crop: Boolean = false) {
        image.scaleType =
            if (crop) ImageView.ScaleType.CENTER_CROP
            else ImageView.ScaleType.FIT_CENTER

        // Cancels any request still targeting this view; without it a slow earlier load could
        // overwrite the logo bound now.
        coil.util.CoilUtils.dispose(image)

        val local = localBitmap(logo)
        if (local != null) {
            image.setImageBitmap(local)
            return
        }

        // Any non-blank value that did not decode locally goes to Coil. The generic logo drawable
        // shows while loading and on failure, so initials never replace a failed URL.
        if (!logo.isNullOrBlank()) {
            val imageLoader = Coil.imageLoader(image.context)
            val request = ImageRequest.Builder(image.context)
                .data(logo)
                .target(image)
                .placeholder(R.drawable.ic_channel_logo)
                .error(R.drawable.ic_channel_logo)
                .memoryCachePolicy(coil.request.CachePolicy.ENABLED)
                .diskCachePolicy(coil.request.CachePolicy.ENABLED)
                .crossfade(false)
                .build()
            imageLoader.enqueue(request)
            return
        }

        // No logo at all — show initials so the card still looks intentional.
        image.setImageDrawable(initials(image.context, name))
    }

    /** Coil ImageLoader for channel logos: shared memory cache plus an on-disk logo store. */
    fun loader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .memoryCache {
                coil.memory.MemoryCache.Builder(context)
                    .maxSizePercent(0.15)
                    .build()
            }
            .diskCache {
                coil.disk.DiskCache.Builder()
                    .directory(context.cacheDir.resolve("channel-logos"))
                    .maxSizeBytes(64L * 1024 * 1024) // 64 MB on-disk logo store
                    .build()
            }
            .respectCacheHeaders(false)
            .build()

    /**
     * Takes the first character of up to two whitespace-separated words, e.g. "sky sports news"
     * gives "SS"; a null or blank name gives the fixed fallback letters.
     */
    private fun initials(context: Context, name: String?): BitmapDrawable {
        val trimmed = (name ?: "").trim()
        val letters = trimmed.split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .take(2)
            .joinToString("") { it.take(1) }
            .uppercase()
            .ifBlank { "FP" }

        // 64 dp in pixels, never below 64 px; at density 2.0 this is 128 px.
        val size = (64 * context.resources.displayMetrics.density).toInt().coerceAtLeast(64)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Hue comes from the low 8 bits of the letters' hash, so it lies in 0–255 degrees and the
        // same initials always get the same gradient. The end colour is shifted 40 degrees and
        // wraps past 360.
        val hash = letters.hashCode() and 0xFF
        val hue = hash.toFloat()
        val start = Color.HSVToColor(floatArrayOf(hue, 0.45f, 0.28f))
        val end = Color.HSVToColor(floatArrayOf((hue + 40f) % 360f, 0.55f, 0.55f))

        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, size.toFloat(), size.toFloat(), start, end, Shader.TileMode.CLAMP)
        }
        val radius = 16f * context.resources.displayMetrics.density
        canvas.drawRoundRect(0f, 0f, size.toFloat(), size.toFloat(), radius, radius, bg)

        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = size * 0.34f
            isFakeBoldText = true
        }
        // ascent is negative, so subtracting the midpoint of ascent and descent lowers the
        // baseline enough to centre the glyphs vertically.
        val baseline = size / 2f - (text.descent() + text.ascent()) / 2f
        canvas.drawText(letters, size / 2f, baseline, text)

        return BitmapDrawable(context.resources, bitmap)
    }

    private fun localBitmap(logo: String?): Bitmap? {
        if (logo.isNullOrBlank()) return null
        val path = when {
            logo.startsWith("file://") -> logo.removePrefix("file://")
            logo.startsWith("/") -> logo
            else -> return null
        }
        // decodeFile returns null for a missing or undecodable file, which bind treats as having
        // no local logo.
        return BitmapFactory.decodeFile(path)
    }
}
