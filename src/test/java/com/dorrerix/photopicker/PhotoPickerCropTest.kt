/*
 * Drives PhotoPicker's album-and-crop path end to end under Robolectric. A host activity opens the
 * picker, a tapped dialog button starts the album request, and a generated 40 x 30 PNG answers it.
 * The picker then starts ClipImageActivity with a file path, and that screen's OK button crops the
 * picture at that same path. Handing the clip screen's result back to the host makes the picker
 * deliver the path to its callback.
 */
package com.dorrerix.photopicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.dorrerix.teleprompter.AppStarter
import com.dorrerix.teleprompter.R
import com.quadevio.couple.photo.clipImage.ClipImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoPickerCropTest {

    @Test
    fun albumPhotoIsCroppedInPlaceAndReturned() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        shadowOf(host.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        var picked: List<String>? = null
        PhotoPicker.pick(host, isCrop = true) { picked = it }
        // The picker shows its choice as a dialog, and single() requires exactly one to be
        // showing; its pick_photo button starts the album request once the looper is pumped.
        AppStarter.shownDialogs().single().findViewById<View>(R.id.pick_photo).performClick()
        AppStarter.pump()
        val pick = shadowOf(host).nextStartedActivityForResult
        val photo = File(host.cacheDir, "wide.png")
        photo.outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        var clip: Intent? = null
        var waited = 0
        // Polls in 100 ms steps for at most 10 s until a second screen is started; peek leaves it
        // queued, unlike the earlier call that took the album request off the queue.
        while (clip == null && waited < 10000) {
            AppStarter.pump(100)
            waited += 100
            clip = shadowOf(host).peekNextStartedActivityForResult()?.intent
        }
        assertEquals(ClipImageActivity::class.java.name, clip!!.component?.className)
        val path = clip.getStringExtra(ClipImageActivity.EXTRA_PATH)!!
        val clipScreen = Robolectric.buildActivity(ClipImageActivity::class.java, clip).setup().get()
        clipScreen.findViewById<View>(R.id.okBtn).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(clipScreen).resultCode)
        assertTrue(clipScreen.isFinishing)
        // the default scale 1.0 crops the 40 x 30 picture to the 30 x 30 square in its middle
        val cropped = BitmapFactory.decodeFile(path)
        assertEquals(30, cropped.width)
        assertEquals(30, cropped.height)

        // Returns the clip screen's OK with no data intent; the callback must then receive just
        // the one path the clip screen was given, nothing more.
        shadowOf(host).receiveResult(clip, Activity.RESULT_OK, null)
        AppStarter.pump()
        assertEquals(listOf(path), picked)
    }
}
