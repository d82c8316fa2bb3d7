/*
 * Holds one stored package record and converts it into a PackageModel. The id lives outside the
 * constructor, so equals and hashCode compare only the six constructor fields, and copy() leaves
 * the id at 0.
 */
package com.music.data.repository.database.model

import com.music.data.model.PackageModel

data class MusicPackageModel(
    var name: String? = "",
    var uri: String? = "",
    var apiKey: String? = "",
    var sha1: String? = "",
    var isM3u: Int = 0,
    var versionCode: Int = 0
) {
    var id: Long = 0

    fun convertToBundle(): PackageModel {
        // The third PackageModel argument is always passed as null.
        return PackageModel(id, name, null, uri, apiKey, isM3u, versionCode, sha1)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MusicPackageModel) return false

        if (name != other.name) return false
        if (uri != other.uri) return false
        if (apiKey != other.apiKey) return false
        if (sha1 != other.sha1) return false
        if (isM3u != other.isM3u) return false
        if (versionCode != other.versionCode) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (uri?.hashCode() ?: 0)
        result = 31 * result + (apiKey?.hashCode() ?: 0)
        result = 31 * result + (sha1?.hashCode() ?: 0)
        result = 31 * result + isM3u
        result = 31 * result + versionCode
        return result
    }

    /**
     * Clears the fields in place but keeps the id. Here sha1 becomes null instead of the
     * empty-string default the constructor gives it.
     */
    fun resetData() {
        name = ""
        uri = ""
        apiKey = ""
        isM3u = 0
        sha1 = null
        versionCode = 0
    }

    override fun toString(): String {
        return "MusicPackageModel(name=$name, uri=$uri, apiKey=$apiKey, sha1=$sha1, isM3u=$isM3u, versionCode=$versionCode, id=$id)"
    }
}
