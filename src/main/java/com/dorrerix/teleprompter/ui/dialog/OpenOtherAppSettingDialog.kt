/*
 * Shows a full-screen, frameless dialog for choosing which app to open: three named apps, or an
 * "other" choice stored as an empty name. On creation it fades the icons of named apps that are
 * not installed and wires the clicks. It also observes ConfigManager.config to put a selection
 * background on the stored choice. A click runs openOtherApp, which saves the name through
 * ConfigManager.changeConfig unless the install check fails; the observer then redraws the
 * selection.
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
import com.dorrerix.base.utils.showTip
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.databinding.DialogOpenOtherAppBinding
import app.project.prompter.config.ConfigManager
import com.dorrerix.teleprompter.utils.AppPackages
import com.dorrerix.base.utils.isInstalled
import com.dorrerix.base.utils.showToast
import com.dorrerix.teleprompter.data.entities.ConfigEntity

class OpenOtherAppSettingDialog : DialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; binding throws outside that window.
     */
    private var _binding: DialogOpenOtherAppBinding? = null

    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Theme_App_Dialog_Base_Fullscreen)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogOpenOtherAppBinding.inflate(inflater, container, false)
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
        // Portrait gives 70% of the screen height to setHeightRatio, and landscape sets the body
        // width to the screen height. In both cases the root fills the screen so it can catch
        // outside taps.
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
        // The empty handler swallows taps on the panel so they do not reach the root's dismiss
        // handler.
        binding.clBody.click(
            //点击弹出加以拦截
        ) {
        }

        bindAppClicks()
        // Dimming runs once per view creation and is never undone here. An app installed while the
        // view exists stays faded until the view is recreated.
        dimUninstalledApps()

        ConfigManager.config.observe(viewLifecycleOwner) {
            updateSelectedApp(it)
        }
    }

    private fun bindAppClicks() {
        binding.ivOpenDouYin.click { openOtherApp("抖音") }
        binding.ivOpenKuaiShou.click { openOtherApp("快手") }
        binding.ivOpenQingYan.click { openOtherApp("轻颜相机") }
        // The empty name is the "other" choice, and openOtherApp skips the install check for it.
        binding.ivOpenOther.click { openOtherApp("") }
    }

    /**
     * Each named app whose package, looked up through AppPackages.packageNameOf, is not installed
     * gets its icon drawn at 20% opacity. The icon still accepts clicks.
     */
    private fun dimUninstalledApps() {
        if (!requireContext().isInstalled(AppPackages.packageNameOf("抖音"))) {
            binding.ivOpenDouYin.alpha = 0.2f
        }
        if (!requireContext().isInstalled(AppPackages.packageNameOf("快手"))) {
            binding.ivOpenKuaiShou.alpha = 0.2f
        }
        if (!requireContext().isInstalled(AppPackages.packageNameOf("轻颜相机"))) {
            binding.ivOpenQingYan.alpha = 0.2f
        }
    }

    /**
     * Compares config.openApp with each button's name and gives the match the selected background;
     * resource 0 clears the background of the others.
     */
    private fun updateSelectedApp(config: ConfigEntity) {
        val selectedApp = config.openApp
        binding.ivOpenDouYin.setBackgroundResource(
            if (selectedApp == "抖音") {
                R.drawable.bg_selected_btn
            } else {
                0
            }
        )
        binding.ivOpenKuaiShou.setBackgroundResource(
            if (selectedApp == "快手") R.drawable.bg_selected_btn else 0
        )
        binding.ivOpenQingYan.setBackgroundResource(
            if (selectedApp == "轻颜相机") R.drawable.bg_selected_btn else 0
        )
        binding.ivOpenOther.setBackgroundResource(
            if (selectedApp.isEmpty()) R.drawable.bg_selected_btn else 0
        )
    }

    /**
     * A named app must be installed before it is saved. If the fragment is detached, the check is
     * skipped and the name is saved anyway.
     */
    private fun openOtherApp(appName: String) {
        if (appName.isNotEmpty()) {
            // context?.let skips the install check and tip if the fragment is detached.
            context?.let {

                if (!it.isInstalled(AppPackages.packageNameOf(appName))) {
                    it.showToast("未安装此App\n安装后可快捷跳转")
                    // This return leaves openOtherApp from inside the inline let block, so
                    // changeConfig is skipped and the previous choice stays.
                    return
                }
                it.showTip("已设置，点击开始悬浮将自动跳转")
            }

        }
        // The highlight changes only after the observer in onViewCreated sees the new openApp.
        ConfigManager.changeConfig { openApp = appName }
    }
}
