package com.music.base.entity

import java.util.ArrayList

/**
 * A server answer: its status, its message and the models it carries.
 */
class AppResult<T>(var status: Int, var msg: String?) {
    var datas: ArrayList<T>? = null

    /**
     * Only status 200 counts. ApiRepository replaces a 200 with the HTTP code when the response
     * itself failed.
     */
    val isResultOnlineOk: Boolean
        get() = status == STATUS_OK

    fun firstModel(): T? = datas?.firstOrNull()

    companion object {
        const val STATUS_OK = 200
    }
}
