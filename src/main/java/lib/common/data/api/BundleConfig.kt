package lib.common.data.api

import com.google.gson.Gson
import com.music.data.model.PackageModel
import lib.common.data.storage.SharedPrefStorage

/**
 * The bundle the app reads its server from: host URL and api key, stored as a setting.
 */
class BundleConfig(private val prefs: SharedPrefStorage) {

    fun bundle(): PackageModel? = prefs.get(KEY_BUNDLE, String::class).takeIf { it.isNotEmpty() }
        ?.let { Gson().fromJson(it, PackageModel::class.java) }

    fun save(bundle: PackageModel) = prefs.put(KEY_BUNDLE, Gson().toJson(bundle))

    fun urlHost(): String {
        val uri = bundle()?.uri ?: ""
        return if (uri.isEmpty() || uri.endsWith("/")) uri else "$uri/"
    }

    fun apiKey(): String = bundle()?.apiKey ?: ""

    /**
     * False while no bundle is stored, because urlHost() is then "".
     */
    fun isValid() = urlHost().startsWith("http")

    companion object {
        const val KEY_BUNDLE = "bundle"
    }
}
