package com.media.core.utils

import com.music.data.model.TrackModel
import java.io.File
import java.net.URL

/**
 * File and link helpers for tracks: local file checks, file names, playlist links and mime types.
 */
object MediaFileHelper {
    private val PLAYLIST_EXTS = setOf("m3u", "m3u8", "pls")

    private fun localPath(uri: String?) = uri?.removePrefix("file://")

    fun exists(uri: String?): Boolean {
        val path = localPath(uri)
        return !path.isNullOrEmpty() && File(path).isFile
    }

    /**
     * The last path segment without its extension, or null when nothing is left.
     */
    fun getFileName(nameOrPath: String?): String? {
        // The query string is cut first, so "a/song.mp3?x=1" gives "song". A segment with no dot
        // is kept whole.
        val last = localPath(nameOrPath)?.substringBefore('?')?.substringAfterLast('/') ?: return null
        val name = if (last.contains('.')) last.substringBeforeLast('.') else last
        return name.ifEmpty { null }
    }

    private fun extension(link: String): String {
        val last = link.substringBefore('?').substringAfterLast('/')
        // The extension is lower-cased, and empty when the last segment has no dot.
        return if (last.contains('.')) last.substringAfterLast('.').lowercase() else ""
    }

    /**
     * A .m3u or .pls playlist link resolves to the first stream it lists; other links, and
     * playlists that cannot be read, stay as they are.
     */
    fun resolveLiveLink(link: String): String {
        if (extension(link) !in PLAYLIST_EXTS) return link
        return try {
            // This blocks on the network or the disk on the calling thread.
            val text = if (link.startsWith("http")) URL(link).readText() else File(localPath(link)!!).readText()
            // .pls lines look like File1=url, so the part after '=' is taken. Comments (#),
            // section headers ([) and lines without "://" are skipped.
            text.lineSequence().map { it.trim() }
                .map { if (it.startsWith("File", ignoreCase = true) && it.contains('=')) it.substringAfter('=') else it }
                .firstOrNull { it.isNotEmpty() && !it.startsWith("#") && !it.startsWith("[") && it.contains("://") }
                ?: link
        } catch (e: Exception) {
            e.printStackTrace()
            link
        }
    }

    /**
     * A direct link names a media file (it has an extension), not a playlist.
     */
    fun isDirectLink(link: String): Boolean {
        val ext = extension(link)
        return ext.isNotEmpty() && ext !in PLAYLIST_EXTS
    }

    /**
     * Empty for extensions not found in TrackModel.SUPPORT_MIMES.
     */
    fun getMimeType(link: String): String = TrackModel.SUPPORT_MIMES[extension(link)] ?: ""
}
