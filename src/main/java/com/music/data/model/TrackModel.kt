/*
 * Models one playable track whose type string (streamed music, local library item, downloaded
 * file, m3u entry or live radio) decides how the play link, artwork, download file name, cast
 * address and display text are built. The constructor fields are the persisted state: Gson reads
 * them by the serialized names and the Parcel code writes and reads them in one fixed order. The
 * transient fields hold runtime state such as radio titles, favourite status and an attached ad,
 * and they are neither parcelled nor copied. Equality uses id and type, and downloaded tracks with
 * a non-empty path must also share that path.
 */
package com.music.data.model

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.common.images.WebImage
import com.google.gson.annotations.SerializedName
import app.logging.AppLogger
import app.device.DeviceInfo
import com.media.core.utils.MediaFileHelper

class TrackModel(
	private var id: Long,
	private var name: String? = null,
	private var img: String? = null,
	@SerializedName("artist") var artistName: String? = null,
	var album: String? = null,
	var tags: String? = null,
	var lyrics: String? = null,
	@SerializedName("album_id") var albumId: Long = 0,
	var views: Long = 0,
	var type: String = "music",
	@SerializedName("created_date") var createdDate: String? = null,
	@SerializedName("uri") var uri: String = "",
	@SerializedName("mime") var mime: String = "",
	@SerializedName("path") var path: String? = null
) : BaseMusicModel(), Parcelable {
	override fun getId() = id
	override fun setId(id: Long) { this.id = id }
	override fun getName() = name
	override fun setName(name: String?) { this.name = name }
	override fun getImg() = img
	override fun setImg(img: String?) { this.img = img }

	// The stored flag is only written; the getter derives the value from the type.
	@Transient
	var isAllowCountView: Boolean = false
		get() = (TYPE_MUSIC == type || TYPE_LIVE == type)
			&& !isCalculateCount

	/**
	 * Once this is set true, isAllowCountView returns false even for music or live tracks.
	 */
	@Transient
	var isCalculateCount: Boolean = false

	@Transient
	var strNumberPlay: String? = null

	@Transient
	var isFavorite: Boolean = false

	@Transient
	var artistRadio: String? = null

	@Transient
	var titleRadio: String? = null

	@Transient
	var linkDownload: String? = null

	@Transient
	var nativeAd: BaseNativeAdModel? = null

	/**
	 * Copies only the persisted fields, so transient state such as isFavorite, the radio titles
	 * and nativeAd starts at its defaults in the copy.
	 */
	fun copyTrack(): TrackModel {
		val track = TrackModel(id, name, img, artistName, album, tags, lyrics, albumId, views, type, createdDate)
		track.uri = uri
		track.path = path
		track.mime = mime
		return track
	}

	/**
	 * A live track with a title returns "title - artist", or the title alone. Otherwise artist "X"
	 * with album "Y" gives "X - Y". An album with no artist is ignored and tags are used, and null
	 * is returned when the tags are empty too.
	 */
	val fullMetaData: String?
		get() {
			val builder = StringBuilder()
			if (TYPE_LIVE == type && !TextUtils.isEmpty(titleRadio)) {
				builder.append(titleRadio)
				if (!TextUtils.isEmpty(artistRadio)) {
					builder.append(" - ")
					builder.append(artistRadio)
				}

				return builder.toString()
			}
			if (!TextUtils.isEmpty(artistName)) {
				builder.append(artistName)
				if (!TextUtils.isEmpty(album)) {
					builder.append(" - ")
					builder.append(album)
				}
				return builder.toString()
			} else return if (!TextUtils.isEmpty(tags)) {
				tags
			} else null
		}

	/**
	 * Only live tracks use the radio artist. Other tracks fall back from artistName to album to
	 * tags, which may return null or empty.
	 */
	override fun getArtist(): String? {
		if (!TextUtils.isEmpty(artistRadio) && type == TYPE_LIVE) return artistRadio
		return if (!TextUtils.isEmpty(artistName)) {
			artistName
		} else if (!TextUtils.isEmpty(album)) {
			album
		} else {
			tags
		}
	}

	/**
	 * Each non-empty part gets its own line, so an empty album leaves a trailing newline after the
	 * artist.
	 */
	override fun getShareStr(mContext: Context): String {
		val builder = StringBuilder()
		if (!TextUtils.isEmpty(name)) {
			builder.append(name)
			builder.append("\n")
		}
		if (!TextUtils.isEmpty(artistName)) {
			builder.append(artistName)
			builder.append("\n")
		}
		if (!TextUtils.isEmpty(album)) {
			builder.append(album)
		}
		return builder.toString()
	}

	override fun getSong(): String? {
		return if (!TextUtils.isEmpty(titleRadio) && type == TYPE_LIVE) titleRadio else name
	}

	// File extension matching the track's mime type, falling back to mp3.
	private val extFile: String
		get() {
			// Reverses SUPPORT_MIMES by mime value. An empty or unknown mime matches nothing and
			// yields mp3. When several extensions share a mime, as mp4 and m4a do, the one picked
			// follows the map's iteration order.
			val support = SUPPORT_MIMES.entries
				.filter { it.value == mime }
				.associate { it.key to it.value }
				.keys

			return if (support.isNotEmpty()) support.last() else DEFAULT_EXT
		}

	override fun isLiveRadio() = TYPE_LIVE == type

	/**
	 * ExoPlayer is chosen for live radio only.
	 */
	override fun isUseExoPlayer() = isLiveRadio

	/**
	 * Library tracks with an album id resolve to the MediaStore album-art URI for that id. A
	 * relative img becomes urlHost + "uploads/songs/" + the name with each whitespace run replaced
	 * by %20, so "my song.jpg" ends in "my%20song.jpg". The result is written back into img, and
	 * later calls see the http prefix and do not prefix it again.
	 */
	override fun getArtWork(urlHost: String): String? {
		if (TYPE_LIB == type && albumId > 0) {
			return ContentUris.withAppendedId(FORMAT_ALBUM_URI, albumId).toString()
		}
		if (!TextUtils.isEmpty(img)) {
			if (!img!!.startsWith("http")) {
				img = urlHost + "uploads/songs/" + img!!.replace("\\s+".toRegex(), "%20")
			}
		}
		return img
	}

	/**
	 * Music and downloaded tracks are always downloadable, while m3u tracks are downloadable only
	 * when MediaFileHelper reports their uri as existing.
	 */
	fun canDownload(): Boolean {
		return if (TYPE_MUSIC == type || TYPE_DOWNLOADED == type) {
			true
		} else TYPE_M3U == type && MediaFileHelper.exists(uri)
	}

	/**
	 * For music, name "Song" and id 42 give the prefix "Song_sv_music_42", and a null name gives
	 * "_sv_music_42". The helper's file name then gets the mime-based extension. Downloaded tracks
	 * return their stored path unchanged, and null is returned when no branch matches.
	 */
	fun getDownloadFileName(name: String? = null): String? {
		if (TYPE_MUSIC == type && !TextUtils.isEmpty(uri)) {
			val prefix = (name ?: "") + "_sv_music_" + id
			val fName = MediaFileHelper.getFileName(prefix)
			if (fName != null) {
				return fName + "." + extFile
			}
		}
		if (TYPE_DOWNLOADED == type && !TextUtils.isEmpty(path)) {
			return path
		}

		if (TYPE_M3U == type) {
			if (MediaFileHelper.exists(uri)) {
				val m3uFileName = MediaFileHelper.getFileName(uri) ?: return null
				return m3uFileName + "." + extFile
			}
		}
		return null
	}

	override fun isOfflineModel(): Boolean {
		return !TextUtils.isEmpty(path)
	}

	/**
	 * Library tracks map to the MediaStore audio URI for their id only when local media access is
	 * allowed. Absolute http uris pass through, relative ones for live, music or downloaded tracks
	 * go through the host's stream endpoint, and any other uri, including an empty one, is
	 * returned as is.
	 */
	override fun getLinkToPlay(context: Context, urlHost: String): String {
		if (DeviceInfo.canAccessLocalMedia() && TYPE_LIB == type) {
			return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString()
		}
		if (uri.isNotEmpty()) {
			if (uri.startsWith("http")) {
				return uri
			}
			if (TYPE_LIVE == type || TYPE_MUSIC == type || TYPE_DOWNLOADED == type) {
				return urlHost + "api/stream?uri=" + uri
			}
		}
		return uri
	}

	/**
	 * A library track with id 7 on ip "host" and port 8080 gives "host:8080/lib/7". Downloaded
	 * tracks append the name from getDownloadFileName, which for that type is the stored path.
	 */
	fun getCastUri(ipAddress: String, port: Int): String? {
		if (TYPE_LIB == type && id > 0) {
			return ipAddress + ":" + port + "/" + type + "/" + id
		} else if (TYPE_DOWNLOADED == type && !TextUtils.isEmpty(uri)) {
			val downloadFile = getDownloadFileName()
			if (downloadFile != null) {
				return ipAddress + ":" + port + "/" + type + "/" + downloadFile
			}
		}
		return null
	}

	/**
	 * The subtitle prefers the album and falls back to tags. Live links are resolved before the
	 * mime is chosen. Direct links take their mime from the link and may stay empty, while other
	 * links use the stored mime and default to audio/mpeg when it is empty.
	 */
	fun getMediaInfo(linkPlay: String, userAgent: String, artwork: String): MediaInfo {
		val metaData = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK)
		metaData.putString(MediaMetadata.KEY_TITLE, name ?: "")
		var artist: String? = if (!TextUtils.isEmpty(artistName)) artistName else ""
		var subTitle: String? = if (!TextUtils.isEmpty(album)) album else ""
		if (TextUtils.isEmpty(subTitle)) {
			subTitle = if (!TextUtils.isEmpty(tags)) tags else ""
		}
		metaData.putString(MediaMetadata.KEY_ARTIST, artist ?: "")
		metaData.putString(MediaMetadata.KEY_SUBTITLE, subTitle ?: "")
		metaData.addImage(WebImage(Uri.parse(artwork)))
		if (!TextUtils.isEmpty(userAgent)) {
			metaData.putString("User-Agent", userAgent)
		}
		var finalLink: String = linkPlay
		if (isLiveRadio) {
			finalLink = MediaFileHelper.resolveLiveLink(finalLink)
		}
		AppLogger.log("DCM", "====>finalLink1=$finalLink==>subtitle=$subTitle")
		val isDirectLink = MediaFileHelper.isDirectLink(finalLink)
		var mimeType = if (isDirectLink) {
			MediaFileHelper.getMimeType(finalLink)
		} else {
			mime
		}
		if (TextUtils.isEmpty(mimeType)
			&& !isDirectLink
		) {
			mimeType = "audio/mpeg"
		}
		AppLogger.log("DCM", "====>getMediaInfo finalLink=" + finalLink + "===>mime=" + mimeType)
		return MediaInfo.Builder(finalLink)
			.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
			.setContentType(mimeType)
			.setStreamDuration(duration)
			.setMetadata(metaData)
			.build()
	}

	/**
	 * Hashes the id and type, which equals always compares, so equal tracks hash alike.
	 */
	override fun hashCode(): Int {
		var r = super.hashCode()
		r = 31 * r + id.hashCode()
		r = 31 * r + type.hashCode()
		return r
	}

	/**
	 * Two downloaded tracks with the same id but different non-empty paths are unequal. This
	 * refines equality beyond what hashCode uses, which keeps equal tracks consistent with it.
	 */
	override fun equals(other: Any?): Boolean {
		if (other is TrackModel) {
			val isSame = other.id == id && type == other.type
			if (isSame && (TYPE_DOWNLOADED == type) && (path != null) && (path!!.isNotEmpty())) {
				return path == other.path
			}
			return isSame
		}
		return false
	}

	override fun describeContents(): Int {
		return 0
	}

	/**
	 * The write order must match the read order in Creator.createFromParcel, and transient fields
	 * are not written.
	 */
	override fun writeToParcel(dest: Parcel, flags: Int) {
		dest.writeLong(id)
		dest.writeString(name)
		dest.writeString(img)
		dest.writeString(artistName)
		dest.writeString(album)
		dest.writeString(tags)
		dest.writeString(lyrics)
		dest.writeLong(albumId)
		dest.writeLong(views)
		dest.writeString(type)
		dest.writeString(createdDate)
		dest.writeString(uri)
		dest.writeString(mime)
		dest.writeString(path)
	}

	class Creator : Parcelable.Creator<TrackModel> {
		/**
		 * type, uri and mime are asserted non-null, so a parcel holding null in those slots throws
		 * here.
		 */
		override fun createFromParcel(dest: Parcel): TrackModel? {
			return TrackModel(
				dest.readLong(),
				dest.readString(),
				dest.readString(),
				dest.readString(),
				dest.readString(),
				dest.readString(),
				dest.readString(),
				dest.readLong(),
				dest.readLong(),
				dest.readString()!!,
				dest.readString(),
				dest.readString()!!,
				dest.readString()!!,
				dest.readString()
			)
		}

		override fun newArray(size: Int): Array<TrackModel?> {
			return arrayOfNulls(size)
		}
	}

	companion object {

		/**
		 * Android looks up this static CREATOR field by name to rebuild parcelled tracks.
		 */
		@JvmField
		val CREATOR: Parcelable.Creator<TrackModel> = Creator()
		const val TYPE_M3U = "m3u"
		const val TYPE_MUSIC = "music"
		const val TYPE_LIB = "lib"
		const val TYPE_DOWNLOADED = "downloaded"
		const val TYPE_LIVE = "live"
		const val DEFAULT_EXT = "mp3"

		//content://media/external/audio/albumart/2
		val FORMAT_ALBUM_URI: Uri = Uri.parse("content://media/external/audio/albumart")
		/**
		 * Maps file extension to mime type. extFile searches it in reverse, from mime to
		 * extension.
		 */
		val SUPPORT_MIMES: HashMap<String, String> = hashMapOf(
			"mp3" to "audio/mpeg",
			"mp4" to "audio/mp4",
			"m4a" to "audio/mp4",
			"flac" to "audio/flac",
			"aac" to "audio/aac",
			"wav" to "audio/wav",
			"ogg" to "audio/ogg"
		)
	}

}
