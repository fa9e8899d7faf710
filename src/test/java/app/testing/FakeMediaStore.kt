package app.testing

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * A MediaStore for tests (Robolectric has none): rows with _ID, DISPLAY_NAME and SIZE, each
 * backed by a file that openFile reads and writes. Register it with
 * Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY).
 */
class FakeMediaStore : ContentProvider() {
    val rows = LinkedHashMap<Long, ContentValues>()
    private val files = HashMap<Long, File>()
    private var nextId = 1L
    /** Rows whose file gives no stream (openFile answers null); with refuseInsert, insert answers null. */
    val unreadable = HashSet<Long>()
    var refuseInsert = false
    /** What query and openFile handed out, to check that callers close them. */
    val cursors = ArrayList<Cursor>()
    val opened = ArrayList<ParcelFileDescriptor>()

    override fun onCreate() = true

    fun bytes(id: Long): ByteArray? = files[id]?.takeIf { it.exists() }?.readBytes()

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (refuseInsert) return null
        val id = nextId++
        rows[id] = ContentValues(values ?: ContentValues())
        files[id] = File.createTempFile("media$id", ".bin")
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE))
        val id = idOf(uri, args)
        rows[id]?.let { cursor.addRow(arrayOf<Any?>(id, it.getAsString(MediaStore.MediaColumns.DISPLAY_NAME), files[id]!!.length())) }
        return cursor.also { cursors.add(it) }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = rows[idOf(uri, args)] ?: return 0
        values?.let { row.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val id = idOf(uri, args)
        files.remove(id)?.delete()
        return if (rows.remove(id) != null) 1 else 0
    }

    override fun getType(uri: Uri): String? = null

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = idOf(uri, null).takeIf { it !in unreadable }
        ?.let { ParcelFileDescriptor.open(files[it], ParcelFileDescriptor.parseMode(mode)).also { fd -> opened.add(fd) } }

    private fun idOf(uri: Uri, args: Array<out String>?): Long =
        uri.lastPathSegment?.toLongOrNull() ?: args?.firstOrNull()?.toLongOrNull() ?: -1
}
