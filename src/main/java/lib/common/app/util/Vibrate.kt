package lib.common.app.util

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Vibrates once for [millis] ms; [repeat] is the pattern index to repeat from, -1 for no repeat.
 */
fun vibrate(vibrator: Vibrator, millis: Long, repeat: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, millis), repeat))
    } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(longArrayOf(0, millis), repeat)
    }
}
