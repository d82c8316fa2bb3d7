package app.base.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Base of the app's fragments: inflates getLayoutId() into rootView, then runs initViews().
 */
abstract class BaseFragment : Fragment() {
    /**
     * Set in onCreateView; reading it before then throws.
     */
    lateinit var rootView: View
    /**
     * Holds the default state until a screen replaces it.
     */
    var fragmentState: FragmentState? = FragmentState()
    private var loading = false

    abstract fun getLayoutId(): Int

    open fun initViews() {}

    open fun lazyLoad() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(getLayoutId(), container, false).also { rootView = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so initViews() can use rootView.
        initViews()
    }

    /**
     * Reflects only hide/show, not whether the fragment is started or on screen.
     */
    fun isUserVisibleState() = !isHidden

    fun isLoadingState() = loading

    open fun setLoadingState(isLoading: Boolean) {
        loading = isLoading
    }

    fun getArgsState(): Bundle? = arguments
}

/**
 * What a screen's load knows: whether it is online, whether a cache was read, test mode.
 */
class FragmentState(private var testMode: Boolean = false) {
    var online = false
        /**
         * Written only through setOnline().
         */
        private set
    private var cache = false

    fun hasCache() = cache

    fun setCache(cache: Boolean) {
        this.cache = cache
    }

    fun isTestMode() = testMode

    fun setOnline(online: Boolean) {
        this.online = online
    }
}
