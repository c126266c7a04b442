package dev.garnono.android.fleet

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.FileNotFoundException

/** Serves a verified staged update to the installer, read-only, as content://<package>.updates/<revision>/<name>. */
class UpdateProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val context = context!!
        val path = uri.pathSegments
        if (mode != "r" || uri.authority != "${context.packageName}.updates" || path.size != 2) throw FileNotFoundException("更新檔案不存在")
        val staged = try {
            AndroidUpdates.readStaged(context, path[0], path[1])
        } catch (failure: Exception) {
            throw FileNotFoundException(failure.message)
        }
        return ParcelFileDescriptor.open(staged.file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri) = "application/vnd.android.package-archive"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
