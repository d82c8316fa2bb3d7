/*
 * loadData only posts a load_app_info event to its observer; loadAppInfo then runs the request off
 * the main thread and reports LOADING, then SUCCESS with the AppUpdateModel or ERROR with the
 * server's message.
 */
package iptv.music.app.core.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.music.base.entity.AppResponse
import com.music.data.model.AppUpdateModel
import iptv.shared.data.request.Event
import iptv.shared.data.request.PlacementId
import lib.common.data.api.ApiRepository
import java.util.concurrent.Executors

/**
 * The splash's data: an event to start loading, then the app info from the server.
 */
class SplashViewModel(private val api: ApiRepository) : ViewModel() {
    private val eventData = MutableLiveData<Event>()
    private val response = MutableLiveData<AppResponse>()
    private val appUpdate = MutableLiveData<AppUpdateModel>()
    /**
     * One thread, so queued requests run in order; onCleared's shutdownNow drops waiting ones and
     * interrupts a running one.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun getEventData(): LiveData<Event> = eventData
    fun getResponse(): LiveData<AppResponse> = response
    fun getAppUpdate(): LiveData<AppUpdateModel> = appUpdate

    fun loadData() {
        eventData.postValue(Event("load_app_info"))
    }

    fun loadAppInfo(placementId: PlacementId) {
        response.postValue(AppResponse.LOADING.INSTANCE)
        executor.execute {
            val result = api.appInfo(placementId)
            val model = result.firstModel()
            // Success needs status 200 and at least one model; a 200 with no datas counts as an
            // error.
            if (result.isResultOnlineOk && model != null) {
                response.postValue(AppResponse.SUCCESS.INSTANCE)
                appUpdate.postValue(model)
            } else {
                // msg may be null, e.g. when the body could not be parsed.
                response.postValue(AppResponse.ERROR.INSTANCE.apply { msg = result.msg })
            }
        }
    }

    override fun onCleared() {
        executor.shutdownNow()
    }
}
