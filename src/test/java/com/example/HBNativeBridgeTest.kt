/*
 * Robolectric tests that drive the bridge's upload calls the way page script would: begin a
 * transfer with an id, a name and a type, send Base64 chunks, then finish by sharing or saving.
 * Each test starts MainActivity, waits for the portal, loads PORTAL_URL so the page callbacks run,
 * and takes the bridge back from the WebView's registered interfaces. Saving is checked against
 * MediaStandIn, registered under the media store authority, and sharing against the chooser that
 * the activity starts.
 */
package com.example

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The bridge as the portal registers it, called as the page would call it. */
@RunWith(AndroidJUnit4::class)
class HBNativeBridgeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** FileProvider keeps the first cache folder it saw; each Robolectric test has its own. */
    @Before
    fun forgetFileProviderRoots() {
        // The map is private and static, so it is reached by reflection and emptied before each
        // test.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Opening PORTAL_URL fires the page-start callback that sets the bridge's trust; without it,
     * trust would not come from a page load.
     */
    private fun bridge(): HBNativeBridge {
        val web = rule.portal()
        web.open(PORTAL_URL)
        return shadowOf(web).getJavascriptInterface("HBNative") as HBNativeBridge
    }

    /**
     * NO_WRAP keeps each encoded chunk on one line with no trailing newline.
     */
    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /**
     * Always uses transfer id 1. The two chunks are appended in order, so the cached file ends as
     * abcd.
     */
    private fun upload(bridge: HBNativeBridge, name: String) {
        assertEquals("ok", bridge.begin("1", name, "video/mp4"))
        assertEquals("ok", bridge.chunk("1", b64("ab")))
        assertEquals("ok", bridge.chunk("1", b64("cd")))
    }

    private fun cached(name: String) = File(rule.activity.cacheDir, "hb_share/$name")

    @Test
    fun uploadLandsInTheCacheUnderTheCleanedName() {
        upload(bridge(), "my clip (1).mp4")
        // In the expected name, the space, the space-and-parenthesis pair and the closing
        // parenthesis are each replaced by one hyphen, and the extension is kept.
        assertEquals("abcd", cached("my-clip-1-.mp4").readText())
    }

    @Test
    fun uploadRefusals() {
        val bridge = bridge()
        // A QuickTime type and an empty name are both refused as error:type, while WebM is
        // accepted.
        assertEquals("error:type", bridge.begin("1", "clip.mov", "video/quicktime"))
        assertEquals("error:type", bridge.begin("1", "", "video/mp4"))
        assertEquals("ok", bridge.begin("1", "clip.webm", "video/webm"))
        // An id with no open transfer gets error:state. A finish with no chunks still reports
        // shared and closes transfer 1, so the calls that repeat it afterwards also fail.
        assertEquals("error:state", bridge.chunk("2", b64("ab")))
        assertEquals("shared", bridge.finish("1", "share"))
        assertEquals("error:state", bridge.chunk("1", b64("ab")))
        assertEquals("error:state", bridge.finish("1", "share"))
        // Loading a plain http page of the same host recomputes trust, and the bridge already held
        // then refuses a new transfer.
        rule.portal().open("http://trusted-host.example/")
        assertEquals("error:untrusted", bridge.begin("1", "clip.mp4", "video/mp4"))
    }

    @Test
    fun saveWritesTheRemuxedVideoToDownloadsElseTheOriginal() {
        val media = Robolectric.setupContentProvider(MediaStandIn::class.java, MediaStore.AUTHORITY)
        val bridge = bridge()
        val format = MediaFormat.createVideoFormat("video/avc", 16, 16)
        // Registers an avc track for the path where a.mp4 will be cached, so saving a.mp4 yields
        // the remuxed bytes. b.webm has no registered track and is written as its original abcd.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(cached("a.mp4").path), format, "remuxed".toByteArray())
        upload(bridge, "a.mp4")
        assertEquals("saved", bridge.finish("1", "save"))
        val row = media.rows.values.single()
        assertEquals("a.mp4", row.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("video/mp4", row.getAsString(MediaStore.Downloads.MIME_TYPE))
        assertEquals("Download", row.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        // The row is inserted with IS_PENDING 1 and later updated to 0, in that order.
        assertEquals(listOf(1, 0), media.pending)
        assertEquals("remuxed", media.files.values.single().readText())

        upload(bridge, "b.webm")
        assertEquals("saved", bridge.finish("1", "save"))
        assertEquals("abcd", media.files.values.last().readText())
    }

    @Test
    fun shareStartsAChooserWithTheFileFromTheFileProvider() {
        val bridge = bridge()
        upload(bridge, "clip.mp4")
        assertEquals("shared", bridge.finish("1", "share"))
        // The chooser is seen only after the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("video/mp4", send.type)
        // The send intent must carry the read-grant flag and a content uri under the app's
        // hbfileprovider authority, and that uri must read back as abcd.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.example.hbfileprovider", "${uri.scheme}://${uri.authority}")
        val read = rule.activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals("abcd".toByteArray(), read)
    }
}

/** Stands in for the OS's media provider, which under Robolectric refuses video in Downloads. */
class MediaStandIn : ContentProvider() {
    /**
     * Rows, files and pending flags are recorded in call order for the test to read back. Ids come
     * from the row count, so the first insert gets 1 and the second gets 2.
     */
    val rows = LinkedHashMap<Uri, ContentValues>()
    val files = LinkedHashMap<Uri, File>()
    val pending = mutableListOf<Int>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentUris.withAppendedId(uri, rows.size + 1L)
        rows[row] = ContentValues(values)
        pending += values!!.getAsInteger(MediaStore.Downloads.IS_PENDING)
        files[row] = File.createTempFile("download", null)
        return row
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        rows.getValue(uri).putAll(values)
        pending += values!!.getAsInteger(MediaStore.Downloads.IS_PENDING)
        return 1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(uri), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun getType(uri: Uri) = null
}
