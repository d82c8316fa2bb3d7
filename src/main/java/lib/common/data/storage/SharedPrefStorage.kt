/*
 * Wraps one private SharedPreferences file, opened on first use, behind a typed get and an untyped
 * put. get chooses the reader from the requested KClass, and put chooses the writer from the
 * runtime type of the value, so a key should be read back with the type it was written with. An
 * absent key yields the default of that reader.
 */
package lib.common.data.storage

import android.content.Context
import android.content.SharedPreferences
import kotlin.reflect.KClass

/**
 * The app's one preferences store. An absent key reads as 0, false, 0L or "".
 */
class SharedPrefStorage(private val context: Context) {
    private var prefs: SharedPreferences? = null

    /**
     * Opens the file on the first call and stores it, so every later call returns the same
     * instance.
     */
    fun init(): SharedPreferences =
        prefs ?: context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).also { prefs = it }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(key: String, type: KClass<T>): T {
        val sp = init()
        // Any requested type other than Int, Boolean or Long is read as a string, and a missing or
        // null string becomes "".
        return when (type) {
            Int::class -> sp.getInt(key, 0)
            Boolean::class -> sp.getBoolean(key, false)
            Long::class -> sp.getLong(key, 0L)
            else -> sp.getString(key, "") ?: ""
        } as T
    }

    /**
     * Values that are not Int, Boolean or Long are stored through toString; for example, a Float
     * 1.5f is stored as the string "1.5". The edit is applied asynchronously, but it is visible to
     * the next get.
     */
    fun put(key: String, value: Any) {
        init().edit().apply {
            when (value) {
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                is Long -> putLong(key, value)
                else -> putString(key, value.toString())
            }
        }.apply()
    }

    /**
     * The stored artwork size, "" when none was chosen.
     */
    fun getArtWorkSize(): String = get("artwork_size", String::class)

    companion object {
        const val PREFS_NAME = "music_prefs"
    }
}
