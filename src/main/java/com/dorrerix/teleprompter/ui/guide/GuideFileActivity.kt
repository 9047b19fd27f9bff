/*
 * Shows the static text import guide screen: it inflates the layout through view binding, uses
 * ImmersionBar to keep the title bar clear of the status bar, then sets the title through
 * BaseActivity.
 */
package com.dorrerix.teleprompter.ui.guide

import android.os.Bundle
import com.gyf.immersionbar.ImmersionBar
import com.dorrerix.teleprompter.base.BaseActivity
import com.dorrerix.teleprompter.databinding.ActivityGuideFileBinding

class GuideFileActivity : BaseActivity() {

    private lateinit var binding: ActivityGuideFileBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGuideFileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ImmersionBar.with(this)
            .titleBarMarginTop(binding.titleBar)
            .init()
        setupTitleBar("文本导入")
    }
}
