/*
 * Calls the app's ApiRepository, taken from the application's component, straight against the stub
 * server with no screens. It covers home and app info, filtered and paged lists, the tracks of an
 * album or genre, and the failures for a rejected key or a missing bundle. Each call depends on
 * the BundleConfig stored in prefs, so tests save the bundle first, and clearing KEY_BUNDLE makes
 * the config invalid.
 */
package lib.common.data.api

import com.brivetor.music.app.MusicIptvApplication
import com.music.data.model.AlbumModel
import com.music.data.model.GenreModel
import com.music.data.model.TrackModel
import iptv.shared.data.request.PlacementId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.StubServer

@RunWith(RobolectricTestRunner::class)
class ApiRepositoryTest {
    private val component = (RuntimeEnvironment.getApplication() as MusicIptvApplication).appComponent()
    private val api = component.apiRepository()

    @Test
    fun homeAndAppInfoFromTheBundleServer() {
        StubServer.useAsBundle()
        assertTrue(api.bundleConfig().isValid())
        // The host ends with a slash, so paths are appended to it directly.
        assertTrue(api.bundleConfig().urlHost().endsWith("/"))
        val home = api.home()
        assertTrue(home.isResultOnlineOk)
        val model = home.firstModel()!!
        assertEquals(10, model.trendingSongs.size)
        assertEquals(listOf("Night Drive", "Echo Park"), model.trendingAlbums.take(2).map { it.name })
        assertTrue(model.trendingRadios.all { it.isLiveRadio })
        assertEquals("com.brivetor.music.app", api.appInfo(PlacementId("172")).firstModel()!!.pkgName)
    }

    @Test
    fun listsFilterAndPage() {
        StubServer.useAsBundle()
        val search = api.list<TrackModel>(ApiRepository.TYPE_SEARCH, 1, "music", "moon", 0, 50)
        assertEquals(listOf("Paper Moon"), search.datas!!.map { it.name })
        // The page starting at 10 with size 5 holds only 2 tracks, the end of the list.
        val page = api.list<TrackModel>(ApiRepository.TYPE_TRACKS, 2, "music", "", 10, 5)
        assertEquals(2, page.datas!!.size)
        val radios = api.list<TrackModel>(ApiRepository.TYPE_TRACKS, 1, "live", "", 0, 50)
        assertEquals(3, radios.datas!!.size)
        assertTrue(api.list<GenreModel>(ApiRepository.TYPE_GENRES, 1, "music", "", 0, 50).datas!![0] is GenreModel)

        val albumTracks = api.tracksOf(AlbumModel(1, "First Light", null, null, 0), 0, 50).datas!!
        assertEquals(3, albumTracks.size)
        // An album's tracks all carry its id; genre 2 has four tracks.
        assertTrue(albumTracks.all { it.albumId == 1L })
        assertEquals(4, api.tracksOf(GenreModel(2, "Rock", null), 0, 50).datas!!.size)
    }

    @Test
    fun wrongKeyOrNoBundleFails() {
        StubServer.useAsBundle("wrong-key")
        val result = api.home()
        assertFalse(result.isResultOnlineOk)
        // The server's status and message come back in the result rather than as an exception.
        assertEquals(401, result.status)
        assertEquals("invalid api key", result.msg)

        component.sharedPrefStorage().put(BundleConfig.KEY_BUNDLE, "")
        assertFalse(api.bundleConfig().isValid())
        // With no bundle, home reports STATUS_NO_BUNDLE instead of a server status.
        assertEquals(ApiRepository.STATUS_NO_BUNDLE, api.home().status)
    }

    @Test
    fun storageDefaultsForAbsentKeys() {
        val prefs = component.sharedPrefStorage()
        // Absent keys read as the type's default: 0, false, 0L or an empty string.
        assertEquals(0, prefs.get("none", Int::class))
        assertEquals(false, prefs.get("none", Boolean::class))
        assertEquals(0L, prefs.get("none", Long::class))
        assertEquals("", prefs.get("none", String::class))
        prefs.put("repeat", 2)
        assertEquals(2, prefs.get("repeat", Int::class))
    }
}
