/*
 * Displays one guide page whose top image and bottom icon are picked by the page index that
 * GuideActivity's adapter stores under "extra_position". Its next button posts a GuideNextEvent
 * and leaves it to the activity to change the page or finish.
 */
package com.dorrerix.teleprompter.ui.guide

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.event.GuideNextEvent
import com.dorrerix.teleprompter.databinding.FragmentGuideBinding
import com.dorrerix.base.utils.setOnClick
import org.greenrobot.eventbus.EventBus

class GuideFragment : Fragment(R.layout.fragment_guide) {

    private var _binding: FragmentGuideBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentGuideBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A missing arguments bundle or key falls back to page 0, and the index goes straight into
        // both resource arrays.
        val position = arguments?.getInt("extra_position", 0) ?: 0
        binding.ivTop.setImageResource(GuideResources.getGuideImages()[position])
        binding.ivBottom.setImageResource(
            GuideResources.getGuideIcons()[position]
        )
        binding.nextBtn.setOnClick {
            EventBus.getDefault().post(GuideNextEvent())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment holds no views after they are destroyed.
        _binding = null
    }

    companion object
}
