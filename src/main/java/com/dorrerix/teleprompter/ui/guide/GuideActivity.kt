/*
 * Runs a two-page welcome guide in a ViewPager2 whose pages are GuideFragment instances, each told
 * its index through its arguments. A page's next button posts a GuideNextEvent on the default
 * EventBus; this activity receives it on the main thread and either moves the pager forward or, on
 * the last page, finishes. Selecting a page swaps the image above the pager and logs that page's
 * analytics event. The EventBus registration made in onCreate is released in onDestroy.
 */
package com.dorrerix.teleprompter.ui.guide

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.gyf.immersionbar.ImmersionBar
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.event.GuideNextEvent
import com.dorrerix.teleprompter.databinding.ActivityGuideBinding
import app.modules.prompter.utils.analytics.Analytics
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 欢迎界面
 */
class GuideActivity : AppCompatActivity() {

    private lateinit var binding: ActivityGuideBinding

    /**
     * Used for both the adapter's item count and the last-page check in onEvent.
     */
    private val pageCount = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGuideBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ImmersionBar.with(this)
            .autoDarkModeEnable(true)
            .titleBarMarginTop(binding.titleBar)
            .init()
        EventBus.getDefault().register(this)
        binding.viewPager.adapter = PageAdapter()
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Position 0 shows the first image and any other position the second. The matching
                // analytics event is logged each time a page is selected.
                binding.imageView.setImageResource(
                    if (position == 0) {
                        Analytics.logEvent(this@GuideActivity, "firstdownload-guide1")
                        R.drawable.guide_img1
                    } else {
                        Analytics.logEvent(this@GuideActivity, "firstdownload-guide2")
                        R.drawable.guide_img2
                    }
                )
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: GuideNextEvent) {
        val currentItem = binding.viewPager.currentItem
        // With pageCount 2, page 0 passes 0 < 1 and moves to page 1; on page 1 the check fails and
        // the guide closes.
        if (currentItem < pageCount - 1) {
            binding.viewPager.setCurrentItem(currentItem + 1)
        } else {
            finish()
        }
    }

    inner class PageAdapter : FragmentStateAdapter(this@GuideActivity) {

        override fun createFragment(position: Int): Fragment {
            return GuideFragment().apply {
                // The index is stored under "extra_position", the key GuideFragment reads back.
                arguments = Bundle().apply { putInt("extra_position", position) }
            }
        }

        override fun getItemCount(): Int {
            return pageCount
        }
    }
}
