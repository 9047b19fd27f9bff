package app.core.common.util

import android.app.Activity
import com.dorrerix.teleprompter.utils.KeyBoardUtils

object ActivityUtils {

    /** Before a screen closes: hides the soft keyboard that its focused view (e.g. a web form) opened. */
    fun cleanUp(activity: Activity) {
        activity.currentFocus?.let { KeyBoardUtils.hideKeyBoard(it) }
    }
}
