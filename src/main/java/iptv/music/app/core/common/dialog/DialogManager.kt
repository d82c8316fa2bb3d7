package iptv.music.app.core.common.dialog

import androidx.appcompat.app.AlertDialog
import app.base.BaseActivity
import com.brivetor.music.app.R
import javax.inject.Inject

/**
 * The dialogs of a screen.
 */
class DialogManager @Inject constructor(private val activity: BaseActivity) {

    /**
     * A dialog that only its two buttons close; title is the text shown instead of titleRes.
     */
    @JvmOverloads
    fun showConfirmDialog(title: String? = null, titleRes: Int, acceptRes: Int, cancelRes: Int, message: String,
                          onAccept: () -> Unit, onCancel: () -> Unit): AlertDialog =
        AlertDialog.Builder(activity)
            .setTitle(title ?: activity.getString(titleRes))
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(acceptRes) { _, _ -> onAccept() }
            .setNegativeButton(cancelRes) { _, _ -> onCancel() }
            .show()

    /**
     * Lists the sleep times (off first) with the current one checked; choosing one passes its
     * minutes on.
     */
    fun showSleepModeDialog(current: Long, onSelected: (Long) -> Unit): AlertDialog {
        // The minutes must line up, index for index, with R.array.sleep_titles.
        val minutes = activity.resources.getIntArray(R.array.sleep_minutes)
        // A current value not in the array gives index -1, so nothing is checked.
        return AlertDialog.Builder(activity)
            .setTitle(R.string.title_sleep_mode)
            .setSingleChoiceItems(R.array.sleep_titles, minutes.indexOf(current.toInt())) { dialog, which ->
                onSelected(minutes[which].toLong())
                // The dialog closes on the first choice; it has no confirm button.
                dialog.dismiss()
            }
            .show()
    }
}
