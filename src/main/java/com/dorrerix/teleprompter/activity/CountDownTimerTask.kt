/*
 * Runs as a repeating timer task for the countdown before recording. While the shared count is
 * positive, each tick shows the number and decrements it on the main thread. At zero it hides the
 * counter, sets the view model's isFirstRecording to true and cancels the activity's timer.
 */
package com.dorrerix.teleprompter.activity

import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorrerix.teleprompter.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicReference

class CountDownTimerTask(
    private val activity: VideoActivity,
    private val count: AtomicReference<Int?>
) : TimerTask() {
    override fun run() {
        // A null count is treated as zero and goes straight to the finishing branch.
        if ((count.get() ?: 0) > 0) {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                val view =  activity.findViewById<TextView>(R.id.count_down_number)
                view.visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.count_down_number).text = count.get().toString()
                count.set((count.get() ?: 0) - 1)
            }
        } else {
            activity.lifecycleScope.launch(Dispatchers.Main) {
                activity.findViewById<TextView>(R.id.count_down_number).visibility = View.GONE
                activity.videoViewModel.isFirstRecording.value = true
            }
            activity.vTimer?.cancel()
        }
    }
}
