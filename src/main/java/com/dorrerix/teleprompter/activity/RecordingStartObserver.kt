/*
 * Starts recording when the observed flag turns true, but only while the activity's
 * isFirstRecording is set. It builds a recorder on the recorder surface. On the IO dispatcher it
 * locks orientation, switches the session to the repeating record request, then prepares and
 * starts the recorder. On the calling thread it sets the button label, starts the timer, hides a
 * visible title bar and enables text scrolling.
 */
package com.dorrerix.teleprompter.activity

import android.content.pm.ActivityInfo
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.widget.DraftView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RecordingStartObserver(private val activity: VideoActivity) : Observer<Boolean> {

    override fun onChanged(start: Boolean?) {
        if (start == true && activity.isFirstRecording) {
            activity.run {
                // Clearing the flag first makes any further true values skip this whole block.
                isFirstRecording = false
                isRecording = true
                recorder = createRecorder(recorderSurface)
                lifecycleScope.launch(Dispatchers.IO) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
                    session.setRepeatingRequest(recordRequest, null, cameraHandler)
                    recorder.apply {
                        // The orientation hint is applied only when a relative orientation is
                        // known, and it must come before prepare().
                        relativeOrientation.value?.let { setOrientationHint(it) }
                        prepare()
                        start()
                    }
                }
                // 判断系统版本，执行相应操作
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  // 24 为 Android 7.0 对应的 API 级别
                    findViewById<TextView>(R.id.start_recording).text = "暂停录制"
                } else {
                    findViewById<TextView>(R.id.start_recording).text = "完成"
                }
                startTimer()
                findViewById<ConstraintLayout>(R.id.recording_title_id).let {
                    if (it.visibility == View.VISIBLE) hideOrShow()
                }
                findViewById<DraftView>(R.id.float_text_view).scrollStatus = true
            }
            Log.d("VideoActivity", "Recording started")
        }
    }

}
