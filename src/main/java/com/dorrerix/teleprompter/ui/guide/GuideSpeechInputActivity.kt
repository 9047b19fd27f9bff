/*
 * Shows the speech input guide screen, keeps its title bar clear of the status bar with
 * ImmersionBar and sets its title through BaseActivity.
 */
package com.dorrerix.teleprompter.ui.guide

import android.os.Bundle
import com.gyf.immersionbar.ImmersionBar
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.base.BaseActivity
import com.dorrerix.teleprompter.databinding.ActivityGuideSpeechInputBinding
import com.dorrerix.base.utils.ContextUtils
import com.dorrerix.base.utils.ViewUtils
import com.dorrerix.base.utils.isLargeScreen

class GuideSpeechInputActivity : BaseActivity() {

    private lateinit var binding: ActivityGuideSpeechInputBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGuideSpeechInputBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ImmersionBar.with(this)
            .titleBarMarginTop(binding.titleBar)
            .init()
        setupTitleBar("语音输入")
        // On large screens only, the body gets the same left and right padding from one dimension
        // resource; other screens keep the layout's own padding.
        if (isLargeScreen()) {
            ViewUtils.setPadding(
                binding.llBody,
                left = ContextUtils.dimenPx(this, R.dimen.guide_large_screen_padding),
                right = ContextUtils.dimenPx(this, R.dimen.guide_large_screen_padding)
            )
        }
    }
}
