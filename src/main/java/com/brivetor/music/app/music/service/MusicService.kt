/*
 * Runs playback as a media browser service that owns one MediaSessionCompat and one
 * PlaybackEngine, and turns start intents, hardware media buttons and session transport callbacks
 * into engine calls. State changes come back from the engine through PlayerEventListener, which
 * updates the session, the foreground notification and sends ACTION_BROADCAST_PLAYER broadcasts
 * that carry a KEY_ACTION extra. Three main-looper handlers carry the timed work: the sleep
 * countdown, the once-a-second position broadcasts and stop callbacks; shutdownService clears all
 * of them, releases the wifi lock and stops the service. onCreate must resolve the storage, cache
 * and API dependencies before initMediaSession, because the engine is built from them.
 */
package com.brivetor.music.app.music.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.view.KeyEvent
import androidx.media.session.MediaButtonReceiver
import com.brivetor.music.app.MusicIptvApplication
import com.brivetor.music.app.R
import androidx.media.MediaBrowserServiceCompat
import lib.music.app.audio.playback.player.PlaybackEngine
import lib.music.app.audio.playback.player.PlaybackListener
import com.brivetor.music.app.player.stream.StreamManager
import lib.music.app.audio.playback.data.info.PlaybackInfo
import lib.music.app.audio.playback.notification.MediaNotificationBuilder
import lib.common.data.cache.CacheDirectory
import lib.common.data.api.ApiRepository
import lib.common.data.storage.SharedPrefStorage
import app.device.DeviceInfo

class MusicService : MediaBrowserServiceCompat() {

    /**
     * Created once in initMediaSession and released and set to null in onDestroy; onStartCommand
     * routes media button intents only while this is non-null.
     */
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Assigned as the last step of initMediaSession, so reading it before that step has run
     * throws.
     */
    private lateinit var mMediaNotification: MediaNotificationBuilder
    private var notificationManager: NotificationManager? = null
    private var player: PlaybackEngine? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Milliseconds left on the sleep timer, reduced by 1000 on each countdown tick.
     */
    private var sleepTimeRemaining: Long = 0L
    private lateinit var sharedPrefStorage: SharedPrefStorage
    private lateinit var rootCacheDirectory: CacheDirectory
    private lateinit var apiRepository: ApiRepository
    /**
     * All three handlers post to the main looper, so countdown and position callbacks run on the
     * same thread as the session callbacks.
     */
    private val sleepHandler = Handler(Looper.getMainLooper())
    private val progressHandler = Handler(Looper.getMainLooper())
    private val stopHandler = Handler(Looper.getMainLooper())

    // Only this app itself may connect to the browser service.
    override fun onGetRoot(
        clientPackageName: String, clientUid: Int, rootHints: Bundle?
    ): BrowserRoot? {
        // Only a client whose package matches this app's own package gets a root; any other caller
        // gets null, which refuses the connection.
        if (TextUtils.equals(clientPackageName, packageName))
            return BrowserRoot(
                getString(R.string.app_name), null
            )
        return null
    }

    // No browsable content is offered.
    override fun onLoadChildren(
        parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        result.sendResult(null)
    }

    override fun onCreate() {
        super.onCreate()
        // The cast requires the application object to be MusicIptvApplication; these three
        // dependencies must be set before initMediaSession builds the engine from them.
        sharedPrefStorage =
            (applicationContext as MusicIptvApplication).appComponent().sharedPrefStorage()
        rootCacheDirectory =
            (applicationContext as MusicIptvApplication).appComponent().cacheDirectory()
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        apiRepository = (applicationContext as MusicIptvApplication).appComponent().apiRepository()
        initMediaSession()
        // The lock taken here stays held until shutdownService or onDestroy releases it.
        acquireWifiLock()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseWifiLock()
        player?.stop()
        mediaSession?.release()
        mediaSession = null
        stopHandler.removeCallbacksAndMessages(null)
        sleepHandler.removeCallbacksAndMessages(null)
        progressHandler.removeCallbacksAndMessages(null)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val action = intent?.action
            // An intent with no action or an empty action falls straight through to START_STICKY.
            if (!TextUtils.isEmpty(action) && action != null) {
                // Media button intents start the foreground notification and are then passed to
                // MediaButtonReceiver, which hands the key event to the session; this path returns
                // the superclass result instead of START_STICKY.
                if (mediaSession != null && action.equals(Intent.ACTION_MEDIA_BUTTON, ignoreCase = true)) {
                    startForegroundNotification()
                    MediaButtonReceiver.handleIntent(mediaSession, intent)
                    return super.onStartCommand(intent, flags, startId)
                }
                // These actions are matched ignoring case, while UPDATE_POS and the later actions
                // must match exactly.
                if (action.equals("$packageName.action.ACTION_TOGGLE_PLAYBACK", ignoreCase = true)) {
                    player?.togglePlayback()
                } else if (action.equals("$packageName.action.ACTION_PLAY", ignoreCase = true)) {
                    startForegroundNotification()
                    // Starting playback re-reads the stored sleep timer, resets the engine, then
                    // plays the track that the StreamManager singleton currently holds.
                    restoreSleepTimer()
                    player?.resetPlayback()
                    player?.playModel(StreamManager.getInstance().getCurrentTrack())
                } else if (action.equals("$packageName.action.ACTION_STOP", ignoreCase = true)) {
                    startForegroundNotification()
                    player?.stop()
                } else if (action.equals("$packageName.action.ACTION_NEXT", ignoreCase = true)) {
                    startForegroundNotification()
                    player?.resetPlayback()
                    player?.skipToNext()
                } else if (action.equals(
                        "$packageName.action.ACTION_PREVIOUS", ignoreCase = true
                    )
                ) {
                    startForegroundNotification()
                    player?.resetPlayback()
                    player?.skipToPrevious()
                } else if (action == "$packageName.action.UPDATE_POS") {
                    // If the intent has no value extra, -1L is passed to seekTo unchanged.
                    val pos = intent.getLongExtra("value", -1L)
                    player?.seekTo(pos)
                } else if (action == "$packageName.action.ACTION_UPDATE_SLEEP_MODE") {
                    restoreSleepTimer()
                } else if (action == "$packageName.action.ACTION_CONNECTION_LOST") {
                    // The player is paused by toggling only if it is playing, and the broadcast is
                    // sent only in that case.
                    player?.apply {
                        if (isPlaying()) {
                            togglePlayback()
                            broadcastPlayerAction(".action.ACTION_CONNECTION_LOST")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions are only logged, and the service still returns START_STICKY.
            e.printStackTrace()
        }
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Removing the app's task stops the service with no final state.
        shutdownService(null)
    }

    private fun initMediaSession() {
        try {
            // Makes repeated calls do nothing once a session exists.
            if (mediaSession != null)
                return
            val componentName = ComponentName(
                applicationContext, MediaButtonReceiver::class.java
            )
            mediaSession = MediaSessionCompat(
                applicationContext, "RadioAudioService", componentName, null
            )
            mediaSession?.setCallback(mediaSessionCallback)
            @Suppress("DEPRECATION")
            mediaSession?.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
            )
            // Publishes the session token to browser clients; the notification helpers skip their
            // work while this is null.
            sessionToken = mediaSession?.sessionToken
            val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
            mediaButtonIntent.setClass(this, MediaButtonReceiver::class.java)
            val mbrIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0)
            mediaSession?.setMediaButtonReceiver(mbrIntent)
            // The engine is created after the session, so it receives the session that was just
            // built.
            val engine = PlaybackEngine(
                this,
                sharedPrefStorage,
                rootCacheDirectory,
                apiRepository,
                mediaSession
            )
            player = engine
            engine.setListener(PlayerEventListener())
            mMediaNotification = MediaNotificationBuilder(this, engine)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val mediaSessionCallback = object : MediaSessionCompat.Callback() {
        // Only ACTION_DOWN events for the play, pause and stop keys are acted on here; afterwards
        // super still runs and supplies the return value, so other keys get the default session
        // handling.
        override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
            try {
                if (Intent.ACTION_MEDIA_BUTTON == mediaButtonEvent.action) {
                    val event = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    if (event != null && event.action == KeyEvent.ACTION_DOWN) {
                        when (event.keyCode) {
                            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                                player?.play()
                            }
                            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                                player?.pause()
                            }
                            KeyEvent.KEYCODE_MEDIA_STOP -> {
                                player?.stop()
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            return super.onMediaButtonEvent(mediaButtonEvent)
        }

        override fun onPause() {
            super.onPause()
            player?.pause()
        }

        override fun onPlay() {
            super.onPlay()
            player?.play()
        }

        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            player?.skipToPrevious()
        }

        override fun onSkipToNext() {
            super.onSkipToNext()
            player?.skipToNext()
        }

        override fun onSeekTo(pos: Long) {
            super.onSeekTo(pos)
            player?.seekTo(pos)
        }

        override fun onStop() {
            super.onStop()
            player?.stop()
        }
    }

    private inner class PlayerEventListener : PlaybackListener {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            try {
                // The session state is updated before any broadcast or notification work, so
                // clients see the new state first.
                mediaSession?.setPlaybackState(state)
                when (state?.state) {
                    PlaybackStateCompat.STATE_BUFFERING -> {
                        broadcastPlayerAction(".action.ACTION_LOADING")
                        refreshForegroundNotification(state)
                    }
                    PlaybackStateCompat.STATE_CONNECTING -> {
                        broadcastPlayerAction(".action.ACTION_LOADING")
                        // Entering CONNECTING cancels pending stop and position callbacks, so no
                        // position updates are sent during connecting.
                        stopHandler.removeCallbacksAndMessages(null)
                        progressHandler.removeCallbacksAndMessages(null)
                        refreshForegroundNotification(state)
                    }
                    PlaybackStateCompat.STATE_PLAYING -> {
                        refreshForegroundNotification(state)
                        broadcastPlayerAction(".action.ACTION_PLAY")
                        schedulePositionUpdate()
                    }
                    PlaybackStateCompat.STATE_PAUSED -> {
                        // A paused state updates the notification through NotificationManager
                        // rather than startForeground, and also stops the position updates.
                        postNotification(state)
                        broadcastPlayerAction(".action.ACTION_PAUSE")
                    }
                    PlaybackStateCompat.STATE_STOPPED -> {
                        // Both STOPPED and ERROR shut the service down first and then broadcast.
                        shutdownService(state)
                        broadcastPlayerAction(".action.ACTION_STOP")
                    }
                    PlaybackStateCompat.STATE_ERROR -> {
                        shutdownService(state)
                        broadcastPlayerAction(".action.ACTION_DIMINISH_LOADING")
                        broadcastPlayerAction(".action.ACTION_ERROR")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onDiminishLoading() {
            broadcastPlayerAction(".action.ACTION_DIMINISH_LOADING")
        }
        override fun onInfoChanged(info: PlaybackInfo?) {
            // A null info sends ACTION_RESET_INFO; any other info sends ACTION_UPDATE_INFO.
            broadcastPlayerAction(if (info != null) ".action.ACTION_UPDATE_INFO" else ".action.ACTION_RESET_INFO")
        }
    }

    private fun shutdownService(state: PlaybackStateCompat?) {
        try {
            releaseWifiLock()
            // Posts a final notification built from the given state and the current token;
            // stopForeground(true) then removes it, and StreamManager is released last.
            startForegroundNotification(state, sessionToken)
            stopHandler.removeCallbacksAndMessages(null)
            sleepHandler.removeCallbacksAndMessages(null)
            progressHandler.removeCallbacksAndMessages(null)
            stopForeground(true)
            stopSelf()
            StreamManager.getInstance().release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun releaseWifiLock() {
        try {
            // Release is called only while the lock is held.
            if (wifiLock != null && wifiLock!!.isHeld)
                wifiLock?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A value of -1L means no value extra is added, so -1 itself can never be sent; for example 0L
     * for the sleep mode still goes out as an extra.
     */
    private fun broadcastPlayerAction(action: String, value: Long = -1L) {
        val playerAction = Intent("$packageName.action.ACTION_BROADCAST_PLAYER")
        playerAction.putExtra("KEY_ACTION", action)
        if (value != -1L)
            playerAction.putExtra("value", value)
        sendBroadcast(playerAction)
    }

    private fun startForegroundNotification(
        state: PlaybackStateCompat? = null, token: MediaSessionCompat.Token? = null
    ) {
        try {
            // Below Android Q this returns without building a notification or entering the
            // foreground.
            if (!DeviceInfo.isQOrLater()) {
                return
            }
            val notification =
                mMediaNotification.build(state, token)
            // Id 11 is shared with refreshForegroundNotification and postNotification, so each of
            // them replaces the same notification.
            startForeground(
                11, notification
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun acquireWifiLock() {
        try {
            @Suppress("DEPRECATION")
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            wm?.apply {
                // Android Q and later use high-performance mode; older versions use full mode.
                wifiLock = createWifiLock(
                    if (DeviceInfo.isQOrLater()) WifiManager.WIFI_MODE_FULL_HIGH_PERF else WifiManager.WIFI_MODE_FULL,
                    "RadioAudioService"
                )
                if (wifiLock != null && !wifiLock!!.isHeld) {
                    wifiLock?.acquire()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each tick waits 1000 ms, subtracts 1000, broadcasts what remains, then posts itself again; a
     * 1-minute timer gives 60 ticks, and the last one broadcasts 0 and stops the player.
     */
    private fun startSleepCountdown() {
        try {
            if (sleepTimeRemaining > 0)
                sleepHandler.postDelayed({
                    sleepTimeRemaining -= 1000L
                    broadcastPlayerAction(
                        ".action.ACTION_UPDATE_SLEEP_MODE", sleepTimeRemaining
                    )
                    if (sleepTimeRemaining <= 0L) {
                        player?.stop()
                    } else
                        startSleepCountdown()
                }, 1000L)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun refreshForegroundNotification(state: PlaybackStateCompat?) {
        // Does nothing while there is no session token.
        sessionToken?.apply {
            startForeground(
                11,
                mMediaNotification.build(state, this)
            )
        }
    }

    private fun restoreSleepTimer() {
        try {
            // The stored value is a number of minutes under sleep_mode1.
            val time = sharedPrefStorage.get(
                "sleep_mode1", Long::class
            )
            // Cancels any running countdown first, so two countdown chains never run at once.
            sleepHandler.removeCallbacksAndMessages(null)
            if (time > 0) {
                // Minutes are converted to milliseconds; for example 15 becomes 900000 ms, which
                // is 900 ticks.
                sleepTimeRemaining = time * 60_000L
                startSleepCountdown()
            } else {
                // A stored value of zero or less broadcasts 0 to report that the sleep timer is
                // off.
                broadcastPlayerAction(".action.ACTION_UPDATE_SLEEP_MODE", 0L)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun schedulePositionUpdate() {
        // Once a second this reads the engine's duration and position and broadcasts the position,
        // then posts itself again while position is below duration.
        progressHandler.postDelayed({
            val model = player?.currentModel()
            if (model != null) {
                try {
                    val duration = player!!.getDuration()
                    if (duration > 0L) {
                        // A current model whose duration is still 0 takes the engine's duration.
                        if (model.duration == 0L)
                            model.duration = duration
                        val position = player!!.getPosition()
                        broadcastPlayerAction(".action.UPDATE_POS", position)
                        // For example, with a duration of 180000 and a position of 180000 nothing
                        // is posted, and the updates end; they also end when the duration is 0 or
                        // less or no model is current.
                        if (position < duration)
                            schedulePositionUpdate()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, 1000L)
    }

    private fun postNotification(state: PlaybackStateCompat?) {
        sessionToken?.apply {
            // Pending position updates are cancelled before the paused notification is posted.
            progressHandler.removeCallbacksAndMessages(null)
            val notification = mMediaNotification.build(state, this)
            notificationManager?.notify(
                11, notification
            )
        }
    }
}
