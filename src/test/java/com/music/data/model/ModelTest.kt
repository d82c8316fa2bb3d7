/*
 * Checks values the data models derive under Robolectric: artwork and play links built from a
 * host, cast URIs and Cast MediaInfo, download names and permissions, share text, parcel round
 * trips, equality, conversion of database rows and the update check. Most cases start from
 * track(): id 42, a cover name with two spaces, uri "a b.mp3" and mime audio/mpeg. Only the type
 * varies, so each assertion shows how the type chooses a path. roundTrip writes a model to a
 * Parcel, rewinds it and reads it back through the class's CREATOR.
 */
package com.music.data.model

import android.os.Environment
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.cast.MediaMetadata
import com.music.data.repository.database.model.MusicM3uModel
import com.music.data.repository.database.model.MusicPackageModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    private val host = "http://host/"
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The double space in the cover name comes out as a single %20 in the artwork URLs below.
     */
    private fun track(type: String, uri: String = "a b.mp3", id: Long = 42) =
        TrackModel(id, "Song", "my  cover.jpg", "Artist", "Album", type = type, uri = uri, mime = "audio/mpeg")

    private fun <T : Parcelable> roundTrip(model: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        model.writeToParcel(parcel, 0)
        // Rewinds to the start; reading from the write position would find no data.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel)
    }

    @Test
    fun artworkUrlsPrefixRelativePathsOnce() {
        // Relative image names get host plus uploads/ and the kind's folder, with spaces encoded.
        assertEquals("http://host/uploads/albums/my%20cover.jpg", AlbumModel(1, "A", "my cover.jpg", "X", 0).getArtWork(host))
        assertEquals("http://host/uploads/artists/a%20b.png", ArtistModel(1, "A", "a  b.png", 0).getArtWork(host))
        assertEquals("http://host/uploads/genres/g.png", GenreModel(1, "G", "g.png").getArtWork(host))
        val song = track("music")
        assertEquals("http://host/uploads/songs/my%20cover.jpg", song.getArtWork(host))
        // A track's artwork URL stays on the first host given, so a later host does not change it.
        assertEquals("http://host/uploads/songs/my%20cover.jpg", song.getArtWork("http://other/"))
        // Absolute URLs pass through unchanged, and a null image gives null.
        assertEquals("https://cdn/x.png", GenreModel(1, "G", "https://cdn/x.png").getArtWork(host))
        assertNull(GenreModel(1, "G", null).getArtWork(host))
        // A "lib" track's artwork is the media store album art for its albumId, here 7.
        assertEquals("content://media/external/audio/albumart/7", track("lib").apply { albumId = 7 }.getArtWork(host))
    }

    @Test
    fun linkToPlayDependsOnTrackType() {
        // Streamed types go through host's api/stream with the uri not encoded, so the space
        // stays.
        assertEquals("http://host/api/stream?uri=a b.mp3", track("music").getLinkToPlay(context, host))
        assertEquals("http://host/api/stream?uri=a b.mp3", track("live").getLinkToPlay(context, host))
        assertEquals("http://cdn/s.mp3", track("music", "http://cdn/s.mp3").getLinkToPlay(context, host))
        // m3u tracks play their path as given.
        assertEquals("/sdcard/a.mp3", track("m3u", "/sdcard/a.mp3").getLinkToPlay(context, host))
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // With storage mounted a "lib" track plays the media store URI for id 42; once storage is
        // removed it falls back to the raw uri.
        assertEquals("content://media/external/audio/media/42", track("lib").getLinkToPlay(context, host))
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        assertEquals("a b.mp3", track("lib").getLinkToPlay(context, host))
    }

    @Test
    fun castUriAndMediaInfo() {
        // Cast URIs are host, port, type and id or path; a path with a leading slash gives a
        // double slash, and "music" tracks have none.
        assertEquals("http://1.2.3.4:8080/lib/42", track("lib").getCastUri("http://1.2.3.4", 8080))
        assertEquals("ip:1/downloaded//music/s.mp3",
            track("downloaded").apply { path = "/music/s.mp3" }.getCastUri("ip", 1))
        assertNull(track("music").getCastUri("ip", 1))

        val info = track("music").getMediaInfo("http://h/song.flac", "agent", "http://h/art.png")
        // The .flac extension gives audio/flac even though the mime is audio/mpeg.
        assertEquals("audio/flac", info.contentType)
        assertEquals("Song", info.metadata!!.getString(MediaMetadata.KEY_TITLE))
        assertEquals("Album", info.metadata!!.getString(MediaMetadata.KEY_SUBTITLE))
        // With a blank mime and no extension the type is audio/mpeg, while an unknown .xyz
        // extension yields an empty type.
        assertEquals("audio/mpeg", track("music").apply { mime = "" }.getMediaInfo("http://h/stream", "", "a").contentType)
        assertEquals("", track("music").getMediaInfo("http://h/song.xyz", "", "a").contentType)

        // A live radio's playlist resolves to the first stream it lists.
        val pls = File(context.cacheDir, "radio.pls").apply { writeText("[playlist]\nFile1=http://radio/live.aac\n") }
        assertEquals("http://radio/live.aac", track("live").getMediaInfo(pls.path, "", "a").contentId)
    }

    @Test
    fun downloadNamesAndPermissions() {
        // Streamed music downloads as prefix, "_sv_music_", id and ".mp3".
        assertEquals("abc_sv_music_42.mp3", track("music").getDownloadFileName("abc"))
        // A downloaded track's name is its own path.
        assertEquals("/d/s.mp3", track("downloaded").apply { path = "/d/s.mp3" }.getDownloadFileName())
        val file = File(context.cacheDir, "tune.ogg").apply { writeText("x") }
        val m3u = track("m3u", file.path).apply { mime = "audio/ogg" }
        // An m3u track can be downloaded only when its file exists, and takes that file's name; a
        // missing file gives false and null.
        assertTrue(m3u.canDownload())
        assertEquals("tune.ogg", m3u.getDownloadFileName())
        assertFalse(track("m3u", "/missing.mp3").canDownload())
        assertNull(track("m3u", "/missing.mp3").getDownloadFileName())
        assertTrue(track("music").canDownload())
        // Live tracks are never downloadable in these cases, while "music" tracks are.
        assertFalse(track("live").canDownload())
    }

    @Test
    fun shareStringsAndMetadataLine() {
        // Share text joins name, artist and album with newlines; a package shares its name and
        // uri.
        assertEquals("Song\nArtist\nAlbum", track("music").getShareStr(context))
        assertEquals("Pkg\nhttp://h", PackageModel(1, "Pkg", null, "http://h", "k", 0, 1, null).getShareStr(context))
        assertEquals("Artist - Album", track("music").fullMetaData)
        val radio = track("live").apply { titleRadio = "Now"; artistRadio = "DJ" }
        // A live track with radio title and artist reports those as song, artist and metadata
        // line.
        assertEquals("Now - DJ", radio.fullMetaData)
        assertEquals("Now", radio.song)
        assertEquals("DJ", radio.artist)
        // With no artist or album the line falls back to tags, and to null when there are none.
        assertEquals("rock", TrackModel(1, "x", tags = "rock").fullMetaData)
        assertNull(TrackModel(1, "x").fullMetaData)
    }

    @Test
    fun parcelRoundTripsAndEquality() {
        val song = roundTrip(track("downloaded").apply { path = "/p" }, TrackModel.CREATOR)
        assertEquals("/p", song.path)
        assertEquals("Album", song.album)
        // Equality after a round trip includes path and type.
        assertEquals(track("downloaded").apply { path = "/p" }, song)
        assertNotEquals(track("downloaded").apply { path = "/q" }, song)
        assertNotEquals(track("music"), track("live"))
        assertEquals(7L, roundTrip(AlbumModel(1, "A", "i", "X", 7), AlbumModel.CREATOR).views)
        assertEquals("X", roundTrip(AlbumModel(1, "A", "i", "X", 7), AlbumModel.CREATOR).strArtist)
        assertEquals("i", roundTrip(ArtistModel(2, "B", "i", 3), ArtistModel.CREATOR).img)
        assertEquals("G", roundTrip(GenreModel(3, "G", "i"), GenreModel.CREATOR).name)
        assertEquals("s", roundTrip(PackageModel(4, "P", "i", "u", "k", 1, 2, "s"), PackageModel.CREATOR).sha1)
        assertEquals("grp", roundTrip(GroupModel("grp"), GroupModel.CREATOR).name)
        // Two id-0 genres are unequal, while id-5 models of different classes are equal, and
        // hashes follow the id alone.
        assertNotEquals(GenreModel(0, "G", null), GenreModel(0, "G", null))
        assertEquals(GenreModel(5, "G", null), ArtistModel(5, "A", null, 0))
        assertEquals(GenreModel(5, "G", null).hashCode(), GenreModel(5, "H", "i").hashCode())
        assertEquals(track("music").hashCode(), TrackModel(42, "Other", type = "music", uri = "other").hashCode())
    }

    @Test
    fun databaseRowsConvert() {
        val row = MusicM3uModel("Tune", "i", "/a.mp3", null, "Rock").apply { id = 9; createdDate = "d" }
        val converted = row.convertToTrack()
        assertEquals(TrackModel.TYPE_M3U, converted.type)
        assertEquals("Rock", converted.tags)
        // A database row converts to an m3u track keeping its id, with an empty mime and its group
        // as tags.
        assertEquals("", converted.mime)
        assertEquals(9L, converted.id)
        assertEquals("Rock", row.convertToGroup()!!.name)
        // An empty group yields no group model.
        assertNull(MusicM3uModel(group = "").convertToGroup())

        val bundle = MusicPackageModel("Pkg", "http://h", "key", "sha", 1, 3).apply { id = 5 }.convertToBundle()
        assertEquals(listOf(5L, "Pkg", "http://h", "key", 1, 3, "sha"),
            listOf(bundle.id, bundle.name, bundle.uri, bundle.apiKey, bundle.isM3u, bundle.versionCode, bundle.sha1))
    }

    @Test
    fun updateCheckAndHomeRelease() {
        assertFalse(AppUpdateModel("com.a").isNeedUpdateApp("com.a"))
        // An update is needed only when the stored package differs from the app's.
        assertTrue(AppUpdateModel("com.b").isNeedUpdateApp("com.a"))
        assertEquals("https://play.google.com/store/apps/details?id=com.b", AppUpdateModel("com.b").linkApp)

        val songs = arrayListOf(track("music"))
        val home = HomeModel(songs, null, arrayListOf(GenreModel(1, "G", null)), null, null, null, null)
        // onDestroy empties the very list passed in, so the caller's songs list is cleared, and
        // nulls the model's fields.
        home.onDestroy()
        assertTrue(songs.isEmpty())
        assertNull(home.trendingSongs)
        assertNull(home.genres)
    }
}
