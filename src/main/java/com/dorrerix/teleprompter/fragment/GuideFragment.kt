package com.dorrerix.teleprompter.fragment

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.event.GuideNextEvent
import org.greenrobot.eventbus.EventBus

/**
 * Indexed by EXTRA_POSITION, so it must stay the same length as guideTitleArray.
 */
private val guideImgArray = arrayOf(
    R.drawable.guide_img0,
    R.drawable.guide_img1
)

private val guideTitleArray = arrayOf(
    R.drawable.guide_title_0,
    R.drawable.guide_title_1
)

class GuideFragment : Fragment(R.layout.fragment_guide) {
    companion object {
        const val EXTRA_POSITION = "extra_position"
    }
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A missing argument yields page 0; a position beyond these arrays throws.
        val position = arguments?.getInt(EXTRA_POSITION) ?: 0

        // requireView is valid here because onActivityCreated runs after the view is created.
        requireView().apply {
            findViewById<ImageView>(R.id.guideImg).setImageResource(guideImgArray[position])
            findViewById<ImageView>(R.id.guideTitle).setImageResource(guideTitleArray[position])
            findViewById<TextView>(R.id.nextBtn).setOnClickListener {
                // Delivered through the default EventBus to whichever subscriber is registered.
                EventBus.getDefault().post(GuideNextEvent())
            }
        }
    }
}
