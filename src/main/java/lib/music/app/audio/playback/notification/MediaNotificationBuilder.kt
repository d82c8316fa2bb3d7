/*
 * Builds a media-style notification for a playback service from the engine's current track and a
 * playback state passed in by the caller. On Android O and later, the channel is created in the
 * constructor, before any notification is built for it. Each of the three buttons is a
 * PendingIntent that starts the same service class again, with an action string of the form
 * "<package>.action.<NAME>". The play/pause button and whether the notification is ongoing both
 * depend on the state being STATE_PLAYING.
 */
package lib.music.app.audio.playback.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.brivetor.music.app.R
import lib.music.app.audio.playback.player.PlaybackEngine

/**
 * The media notification: title and artist of the engine's track, and previous, play/pause and
 * next actions that send the service its own actions.
 */
class MediaNotificationBuilder(private val service: Service, private val engine: PlaybackEngine) {

    /**
     * Channels exist only from API 26, and notifications there must name one. Creating a channel
     * again with the same id does not add a second channel.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    fun build(state: PlaybackStateCompat?, token: MediaSessionCompat.Token?): Notification {
        val track = engine.currentModel()
        // A null state counts as not playing. The notification can then be dismissed, and it shows
        // the play icon and label.
        val playing = state?.state == PlaybackStateCompat.STATE_PLAYING
        // The indices refer to the actions in the order they are added below: previous is 0,
        // play/pause is 1 and next is 2.
        val style = MediaStyle().setShowActionsInCompactView(0, 1, 2)
        // Without a token, the actions are still shown, but the style is not tied to a media
        // session.
        if (token != null) style.setMediaSession(token)
        return NotificationCompat.Builder(service, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(track?.song ?: service.getString(R.string.app_name))
            .setContentText(track?.artist)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(playing)
            .addAction(android.R.drawable.ic_media_previous, service.getString(R.string.title_previous), action("ACTION_PREVIOUS", 1))
            .addAction(
                if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                service.getString(if (playing) R.string.title_pause else R.string.title_play),
                action("ACTION_TOGGLE_PLAYBACK", 2)
            )
            .addAction(android.R.drawable.ic_media_next, service.getString(R.string.title_next), action("ACTION_NEXT", 3))
            .setStyle(style)
            .build()
    }

    private fun action(name: String, requestCode: Int): PendingIntent {
        // setClass makes the intent explicit for the running service's class, and the action names
        // the command. An example is "<package>.action.ACTION_NEXT".
        val intent = Intent("${service.packageName}.action.$name").setClass(service, service.javaClass)
        // FLAG_UPDATE_CURRENT refreshes a matching PendingIntent that already exists.
        // FLAG_IMMUTABLE is added only from API 23, where the flag exists. The request codes 1 to
        // 3 keep the three buttons' PendingIntents separate.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        return PendingIntent.getService(service, requestCode, intent, flags)
    }

    companion object {
        const val CHANNEL_ID = "music_playback"
    }
}
