/*
 * Shares files from the cache's "compartir" folder with other apps through content URIs. uri()
 * puts the encoded file name in the single path segment, and archivo() maps a URI back to a file
 * in that folder. openFile and query both depend on archivo(). Files are opened read-only, every
 * type is reported as text/plain, and insert, delete and update change nothing.
 */
package com.welriza.semaforo

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Comparte archivos del caché con otras apps. Un ACTION_SEND tiene que
 * llevar un `content://`: un `file://` tira FileUriExposedException en
 * Android 7+.
 */
class ArchivoProvider : ContentProvider() {

    companion object {
        const val AUTORIDAD = "com.welriza.semaforo.archivos"

        /**
         * Creates the folder on every call, so callers can write into it straight away. The result
         * of mkdirs is ignored.
         */
        fun carpeta(c: Context): File =
            File(c.cacheDir, "compartir").apply { mkdirs() }

        fun uri(f: File): Uri =
            Uri.parse("content://$AUTORIDAD/${Uri.encode(f.name)}")
    }

    override fun onCreate(): Boolean = true

    /**
     * Returns null if there is no context, the URI has no last segment, or the file does not
     * exist. openFile turns that into FileNotFoundException, and query turns it into a null
     * cursor.
     */
    private fun archivo(uri: Uri): File? {
        val c = context ?: return null
        val nombre = uri.lastPathSegment ?: return null
        // Nada de "..": jamás se sale de la carpeta compartida.
        if (nombre.contains('/') || nombre.contains("..")) return null
        val f = File(carpeta(c), nombre)
        return if (f.exists()) f else null
    }

    override fun getType(uri: Uri): String = "text/plain"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // The mode is ignored, so even a "w" request gets a read-only descriptor.
        val f = archivo(uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? {
        val f = archivo(uri) ?: return null
        // With no projection, the row holds the display name and the size. Columns it does not
        // know get null, so asking for ["_data"] returns one row holding null.
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val valores = cols.map {
            when (it) {
                OpenableColumns.DISPLAY_NAME -> f.name
                OpenableColumns.SIZE -> f.length()
                else -> null
            }
        }
        return MatrixCursor(cols).apply { addRow(valores.toTypedArray()) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
