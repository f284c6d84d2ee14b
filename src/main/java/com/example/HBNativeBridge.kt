/*
 * Receives a video from page script through begin, any number of chunk calls, then finish, all
 * tied by one id and refused unless trusted is set. The open stream, target file, active id and
 * byte count are shared state, and the three entry points are synchronized so their calls cannot
 * interleave. Failures go through abort, which deletes the partial file. Finish either copies a
 * remuxed file into Downloads or opens a share chooser, and each call answers with a short status
 * string.
 */
package com.example

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer

/**
 * Bridge nativo para a WebView: a página envia o vídeo chunk a chunk (base64), que é gravado
 * num arquivo em cache e depois entregue.
 *
 *  • download direto → salva em Downloads (MediaStore).
 *  • compartilhar → abre o chooser com o arquivo em cache (FileProvider).
 *
 * Só aceita chamadas enquanto [trusted] estiver ativo; [isTrustedUrl] aceita apenas https
 * nos hosts conhecidos e seus subdomínios.
 */
class HBNativeBridge(private val context: Context) {

    @Volatile var trusted = false

    private var out: FileOutputStream? = null
    private var file: File? = null
    /**
     * Id of the transfer in progress; chunk and finish reject any other id, and null means none is
     * open.
     */
    private var id: String? = null
    private var written = 0L
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    @Synchronized
    fun begin(id: String, name: String, mime: String): String {
        if (!trusted) return "error:untrusted"
        abort()
        val ext = name.substringAfterLast('.', "").lowercase()
        // Checked on the raw name, lower-cased: 'clip.MP4' passes, while 'clip' returns
        // error:type.
        if (ext != "mp4" && ext != "webm") return "error:type"
        // Each run of characters other than letters, digits, dot, underscore or hyphen becomes one
        // hyphen, e.g. 'my video (1).mp4' becomes 'my-video-1-.mp4'; keeping the last 80
        // characters preserves the extension.
        val safe = name.replace(Regex("[^\\p{L}\\p{N}._-]+"), "-").takeLast(80)
        return try {
            val dir = File(context.cacheDir, "hb_share").apply { mkdirs() }
            dir.listFiles()?.forEach { it.delete() } // nunca acumular vídeo antigo
            val f = File(dir, safe)
            out = FileOutputStream(f)
            file = f
            this.id = id
            written = 0
            "ok"
        } catch (e: Exception) {
            abort()
            "error:io"
        }
    }

    @JavascriptInterface
    @Synchronized
    fun chunk(id: String, b64: String): String {
        // Stray chunks after abort or finish no longer match the id and are refused.
        if (!trusted || id != this.id) return "error:state"
        return try {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            // Counted before writing, so a chunk that would pass MAX_BYTES (600 MiB) is never
            // written and the transfer is dropped.
            written += bytes.size
            if (written > MAX_BYTES) {
                abort()
                return "error:size"
            }
            out?.write(bytes)
            "ok"
        } catch (e: Exception) {
            abort()
            "error:write"
        }
    }

    /** action: "save" → Downloads direto (MediaStore, API 29+); senão/falha → chooser. */
    @JavascriptInterface
    @Synchronized
    fun finish(id: String, action: String): String {
        if (!trusted || id != this.id) return "error:state"
        val f = file ?: return "error:state"
        // The stream is closed and id cleared so further chunks fail, but file is kept because the
        // chooser still reads it; the next begin deletes it.
        try { out?.flush(); out?.close() } catch (_: Exception) {}
        out = null
        this.id = null
        // The Downloads RELATIVE_PATH save needs API 29; older devices or a failed save fall
        // through to sharing.
        if (action == "save" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val fixed = remux(f)
            // A failed remux saves the cache file itself; the remuxed copy is deleted whether or
            // not the save worked.
            val saved = saveToDownloads(fixed ?: f, f.name)
            fixed?.delete()
            if (saved) return "saved"
        }
        return share(f)
    }

    // ── IMPLEMENTAÇÃO ─────────────────────────────────────────────────

    private fun mimeFor(f: File) =
        if (f.name.endsWith(".webm", true)) "video/webm" else "video/mp4"

    /** Salva em Downloads via MediaStore (sem WRITE_EXTERNAL_STORAGE). */
    private fun saveToDownloads(f: File, displayName: String): Boolean {
        return try {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, displayName)
                put(MediaStore.Downloads.MIME_TYPE, mimeFor(f))
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                            ?: return false
            resolver.openOutputStream(uri)?.use { o ->
                FileInputStream(f).use { it.copyTo(o) }
            } ?: return false
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Reescreve o arquivo via MediaExtractor→MediaMuxer com timestamps normalizados (≥0,
     * base no 1º sample). Retorna o arquivo novo (ou null se falhar, caso em que o
     * chamador salva o original).
     */
    private fun remux(src: File): File? {
        // Same cache folder, so the next begin's wipe also removes a leftover copy.
        val dst = File(src.parentFile, "fixed-" + src.name)
        val ex = MediaExtractor()
        var mux: MediaMuxer? = null
        return try {
            ex.setDataSource(src.absolutePath)
            mux = MediaMuxer(
                dst.absolutePath,
                if (src.name.endsWith(".webm", true)) MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
                else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
            )
            val map = HashMap<Int, Int>()
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                val m = f.getString(MediaFormat.KEY_MIME) ?: continue
                // Tracks other than audio or video stay unselected, so their samples are never
                // read.
                if (m.startsWith("video/") || m.startsWith("audio/")) {
                    map[i] = mux.addTrack(f)
                    ex.selectTrack(i)
                }
            }
            if (map.isEmpty()) throw IllegalStateException("no tracks")
            mux.start()
            val buf = ByteBuffer.allocate(4 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            // base is the first sample's time across all selected tracks: samples at 5,000,000 and
            // 5,033,333 µs are written at 0 and 33,333, and earlier ones clamp to 0.
            var base = -1L
            var wrote = 0
            var flags = 0
            while (true) {
                val size = ex.readSampleData(buf, 0)
                if (size < 0) break
                val t = ex.sampleTime
                if (base < 0) base = t
                // flags carries the key-frame marker for this sample only and is reset right after
                // use.
                if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                    flags = MediaCodec.BUFFER_FLAG_KEY_FRAME
                info.set(0, size, (t - base).coerceAtLeast(0), flags)
                flags = 0
                val ti = map[ex.sampleTrackIndex]
                if (ti != null) { mux.writeSampleData(ti, buf, info); wrote++ }
                ex.advance()
            }
            mux.stop()
            mux.release(); mux = null
            // A remux that wrote no samples counts as failure, so the caller saves the original.
            if (wrote == 0) throw IllegalStateException("empty")
            dst
        } catch (e: Exception) {
            try { mux?.release() } catch (_: Exception) {}
            dst.delete()
            null
        } finally {
            ex.release()
        }
    }

    private fun share(f: File): String {
        return try {
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.hbfileprovider", f
            )
            val send = Intent(Intent.ACTION_SEND).apply {
                type = mimeFor(f)
                putExtra(Intent.EXTRA_STREAM, uri)
                // ClipData repeats the URI so the read grant reaches the app picked in the
                // chooser, not just the chooser itself.
                clipData = ClipData.newRawUri("", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(send, null)
            if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Posted to the main looper since bridge calls run on a WebView background thread;
            // 'shared' means only that the launch was posted, and a failed start is swallowed.
            main.post {
                try { context.startActivity(chooser) } catch (_: Exception) {}
            }
            "shared"
        } catch (e: Exception) {
            "error:share"
        }
    }

    /**
     * Called at every begin and on each failed begin, decode or write.
     */
    private fun abort() {
        try { out?.close() } catch (_: Exception) {}
        out = null
        id = null
        written = 0
        file?.delete()
        file = null
    }

    companion object {
        private const val MAX_BYTES = 600L * 1024 * 1024
        private val HOSTS = listOf("trusted-host.example")

        /** https num dos HOSTS ou num subdomínio deles. */
        fun isTrustedUrl(url: String?): Boolean {
            if (url == null) return false
            val u = Uri.parse(url)
            if (u.scheme != "https") return false
            val h = u.host?.lowercase() ?: return false
            // Exact host or a dot-separated subdomain: 'a.trusted-host.example' passes, while
            // 'xtrusted-host.example' fails because the leading dot is required.
            return HOSTS.any { h == it || h.endsWith(".$it") }
        }
    }
}
