package app.base.callback

import java.util.ArrayList

/**
 * Told of models as a load gets them: from the cache first, then fresh ones.
 */
interface ResultCallback<T> {
    /**
     * models may be null; fromCache tells the cached pass from the fresh one.
     */
    fun onResult(models: ArrayList<T>?, state: Int, fromCache: Boolean, canceled: Boolean)
}
