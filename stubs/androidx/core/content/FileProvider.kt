// Stand-in for androidx.core.content.FileProvider: content URIs for files under the paths that
// the provider's FILE_PROVIDER_PATHS meta-data names, and reads of those files.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * Ignores projection, unlike the library's FileProvider, which returns only the requested
     * columns.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val file = fileFor(context!!, uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file.name, file.length())) }
    }

    /**
     * Fixed here, while the library's FileProvider derives the type from the file extension.
     */
    override fun getType(uri: Uri) = "text/plain"

    /**
     * Read-only whatever the mode, unlike the library's FileProvider.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(context!!, uri), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * The library's FileProvider throws on insert and update and deletes the file on delete, while
     * these change nothing.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /** name to root directory, read from the files-path entries of the provider's paths xml. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val parser = info.loadXmlMetaData(context.packageManager, "android.support.FILE_PROVIDER_PATHS")
                ?: throw IllegalArgumentException("No FILE_PROVIDER_PATHS for $authority")
            val roots = mutableMapOf<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "files-path") {
                    roots[parser.getAttributeValue(null, "name")] =
                        File(context.filesDir, parser.getAttributeValue(null, "path") ?: "").canonicalFile
                }
            }
            return roots
        }

        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries.firstOrNull { path.startsWith(it.value.path + File.separator) }
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority)
                .appendPath(name).appendEncodedPath(Uri.encode(path.removePrefix(root.path + File.separator), "/")).build()
        }

        private fun fileFor(context: Context, uri: Uri): File {
            val root = roots(context, uri.authority!!)[uri.pathSegments.first()] ?: throw IllegalArgumentException("Unknown root in $uri")
            val file = File(root, uri.pathSegments.drop(1).joinToString(File.separator)).canonicalFile
            require(file.path.startsWith(root.path + File.separator)) { "Outside of root: $uri" }
            return file
        }
    }
}
