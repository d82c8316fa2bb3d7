/*
 * Holds one stored M3U playlist entry and converts it into the app's track and group models. The
 * id is set outside the constructor, so equals and hashCode ignore it and two rows with identical
 * fields compare equal; toString still prints the id.
 */
package com.music.data.repository.database.model

import android.text.TextUtils
import com.music.data.model.GroupModel
import com.music.data.model.TrackModel

data class MusicM3uModel(
    var name: String? = null,
    var img: String? = null,
    var uri: String = "",
    var mime: String? = null,
    var group: String? = null,
    var duration: Int = 0,
    var bundleId: Long = 0,
    var createdDate: String? = null
) {
    /**
     * Because id is not a constructor parameter, copy() does not carry it over and the copy starts
     * at 0.
     */
    var id: Long = 0

    fun convertToGroup(): GroupModel? {
        // Both a null and an empty group give null, so callers get a GroupModel only for a real
        // name, and the !! below is reached only after isEmpty has ruled out null.
        return if (!TextUtils.isEmpty(group)) GroupModel(
            group!!
        ) else null
    }

    fun convertToTrack(): TrackModel {
        // The this@MusicM3uModel labels are needed inside apply because TrackModel has properties
        // with the same names that would otherwise be read and assigned instead. Duration and
        // bundleId are not passed on to the track.
        return TrackModel(id, name, img).apply {
            type = "m3u"
            createdDate = this@MusicM3uModel.createdDate
            uri = this@MusicM3uModel.uri
            tags = this@MusicM3uModel.group
            // A null mime becomes an empty string on the track.
            mime = this@MusicM3uModel.mime ?: ""
            lyrics = ""
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MusicM3uModel) return false

        if (name != other.name) return false
        if (img != other.img) return false
        if (uri != other.uri) return false
        if (mime != other.mime) return false
        if (group != other.group) return false
        if (duration != other.duration) return false
        if (bundleId != other.bundleId) return false
        if (createdDate != other.createdDate) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (img?.hashCode() ?: 0)
        result = 31 * result + uri.hashCode()
        result = 31 * result + (mime?.hashCode() ?: 0)
        result = 31 * result + (group?.hashCode() ?: 0)
        result = 31 * result + duration
        result = 31 * result + bundleId.hashCode()
        result = 31 * result + (createdDate?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "MusicM3uModel(name=$name, img=$img, uri='$uri', mime='$mime', group=$group, duration=$duration, bundleId=$bundleId, createdDate=$createdDate, id=$id)"
    }

}
