/*
 * Shows a full-screen, frameless dialog for choosing the floating ratio: 1:1, 16:9 or 4:3. Tapping
 * an icon writes the choice through ConfigManager.changeConfig. The dialog redraws the icons only
 * from ConfigManager.config, so the highlight follows the stored config rather than the last tap.
 * Taps outside the body panel close the dialog, and taps on the panel are swallowed.
 */
package com.dorrerix.teleprompter.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.dorrerix.base.utils.click
import com.dorrerix.base.utils.screenHeight
import com.dorrerix.base.utils.screenWidth
import com.dorrerix.base.utils.setHeight
import com.dorrerix.base.utils.setHeightRatio
import com.dorrerix.base.utils.setWidth
import com.dorrerix.teleprompter.R
import common.core.app.config.model.RatioMode
import com.dorrerix.teleprompter.databinding.DialogFloatingRatioBinding
import app.project.prompter.config.ConfigManager
import com.dorrerix.teleprompter.data.entities.ConfigEntity

class FloatingRatioSettingDialog : DialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; binding throws outside that window.
     */
    private var _binding: DialogFloatingRatioBinding? = null

    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME with a full-screen theme lets the root layout cover the whole screen,
        // which the outside-tap dismissal in onViewCreated relies on.
        setStyle(STYLE_NO_FRAME, R.style.Theme_App_Dialog_Base_Fullscreen)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogFloatingRatioBinding.inflate(inflater, container, false)
        return binding.root
    }


    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val screenHeight = requireContext().screenHeight()
        val screenWidth = requireContext().screenWidth()
        // Orientation is judged from the screen size. In portrait, 70% of the height goes to
        // setHeightRatio, for example 1400 for a 2000-pixel-high screen. In landscape, the body
        // width is set to the screen height. In both cases the root fills the screen.
        if (screenHeight > screenWidth) {
            //竖屏
            binding.clBody.setHeightRatio(screenHeight * 0.7f)
            binding.root.setWidth(screenWidth)
            binding.root.setHeight(screenHeight)
        } else {
            //横屏
            binding.clBody.setWidth(screenHeight)
            binding.root.setWidth(screenWidth)
            binding.root.setHeight(screenHeight)
        }


        binding.root.click {
            //点击弹窗外布隐藏弹窗
            dismiss()
        }
        // The empty handler consumes taps on the panel so they do not fall through to the root's
        // dismiss handler.
        binding.clBody.click(
            //点击弹出加以拦截
        ) {
        }

        bindRatioClicks()

        // The click handlers never touch the icons; only this observer does, and it is tied to
        // viewLifecycleOwner rather than to the fragment.
        ConfigManager.config.observe(viewLifecycleOwner) {
            updateRatioIcons(it)
        }
    }

    private fun bindRatioClicks() {
        binding.ivRatio11.click {
            ConfigManager.changeConfig { floatingRatio = RatioMode.RATIO_1_1 }
        }
        binding.ivRatio169.click {
            ConfigManager.changeConfig { floatingRatio = RatioMode.RATIO_16_9 }
        }
        binding.ivRatio43.click {
            ConfigManager.changeConfig { floatingRatio = RatioMode.RATIO_4_3 }
        }
    }

    /**
     * Each branch sets exactly one icon to its selected drawable and the other two to unselected,
     * so a previous highlight is always overwritten.
     */
    private fun updateRatioIcons(config: ConfigEntity) {
        when (config.floatingRatio) {
            RatioMode.RATIO_4_3 -> {
                binding.ivRatio11.setImageResource(R.drawable.ic_ratio_11_unselected)
                binding.ivRatio43.setImageResource(R.drawable.ic_ratio_43_selected)
                binding.ivRatio169.setImageResource(R.drawable.ic_ratio_169_unselected)
            }

            RatioMode.RATIO_1_1 -> {
                binding.ivRatio11.setImageResource(R.drawable.ic_ratio_11_selected)
                binding.ivRatio43.setImageResource(R.drawable.ic_ratio_43_unselected)
                binding.ivRatio169.setImageResource(R.drawable.ic_ratio_169_unselected)
            }

            RatioMode.RATIO_16_9 -> {
                binding.ivRatio11.setImageResource(R.drawable.ic_ratio_11_unselected)
                binding.ivRatio43.setImageResource(R.drawable.ic_ratio_43_unselected)
                binding.ivRatio169.setImageResource(R.drawable.ic_ratio_169_selected)
            }
        }
    }
}
