/*
 * Runs a two-page onboarding pager and then opens DraftActivity. Each page is a GuideFragment that
 * is told its position, and the indicator image follows the selected page. Pages advance on a
 * GuideNextEvent from EventBus rather than through a direct call. The activity registers for
 * events in onCreate and unregisters in onDestroy.
 */
package com.dorrerix.teleprompter.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.gyf.immersionbar.ktx.immersionBar
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.event.GuideNextEvent
import com.dorrerix.teleprompter.fragment.GuideFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GuideActivity : AppCompatActivity(R.layout.activity_guide_old) {

    /**
     * The adapter's item count and the last-page check in onEvent both read this value, so the two
     * always agree.
     */
    private val pageCount = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        immersionBar()

        EventBus.getDefault().register(this)
        findViewById<ViewPager2>(R.id.viewPager).run {
            adapter = ViewPagerAdapter()
        }
        findViewById<ViewPager2>(R.id.viewPager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Any position other than 0 gets indicator_1, so a third page would also show it.
                val indicator: Int = when (position) {
                    0 -> R.drawable.guide_indicator_0
                    else -> R.drawable.guide_indicator_1
                }
                findViewById<ImageView>(R.id.guideIndicator).setImageResource(indicator)
            }
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: GuideNextEvent) {
        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        var nextPosition = viewPager.currentItem
        // With two pages, position 0 moves to 1; at position 1 the guide opens DraftActivity and
        // finishes, so it is not left on the back stack.
        if (nextPosition < pageCount - 1) {
            viewPager.setCurrentItem(++nextPosition)
        } else {
            startActivity(Intent(this@GuideActivity, DraftActivity::class.java))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    inner class ViewPagerAdapter : FragmentStateAdapter(this@GuideActivity) {
        override fun getItemCount(): Int {
            return pageCount
        }

        override fun createFragment(position: Int): Fragment {
            val fragment = GuideFragment()
            val bundle = Bundle()
            // Each fragment learns which page it is from this argument, and fragment arguments
            // survive recreation.
            bundle.putInt("extra_position", position)
            fragment.arguments = bundle
            return fragment
        }

    }
}
