package lib.common.data.cache

import android.content.Context
import java.io.File

/**
 * The app's cache folder; holds the last responses so screens can show them offline.
 */
class CacheDirectory(context: Context) {
    val root: File = File(context.cacheDir, "music").apply { mkdirs() }

    fun file(name: String) = File(root, name)

    /**
     * Null when the file is absent or is a directory.
     */
    fun read(name: String): String? = file(name).takeIf { it.isFile }?.readText()

    fun write(name: String, text: String) = file(name).writeText(text)
}
