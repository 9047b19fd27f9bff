/*
 * Shows one guide page: the index from the arguments picks an image and an icon from
 * GuideResources, and the next button posts a GuideNextEvent on the default EventBus for a
 * subscriber to move on.
 */
package com.dorrerix.teleprompter.fragment

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.event.GuideNextEvent
import com.dorrerix.teleprompter.ui.guide.GuideResources
import org.greenrobot.eventbus.EventBus

class GuideFragment : Fragment(R.layout.fragment_guide) {
    companion object {
        const val EXTRA_POSITION = "extra_position"
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With no arguments the first page is shown; the index must lie within both resource
        // arrays.
        val position = arguments?.getInt(EXTRA_POSITION) ?: 0

        requireView().apply {
            findViewById<ImageView>(R.id.ivTop).setImageResource(GuideResources.getGuideImages()[position])
            findViewById<ImageView>(R.id.ivBottom).setImageResource(GuideResources.getGuideIcons()[position])
            findViewById<TextView>(R.id.nextBtn).setOnClickListener {
                EventBus.getDefault().post(GuideNextEvent())
            }
        }
    }
}
