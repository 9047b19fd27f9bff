package com.dorrerix.teleprompter.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.databinding.ActivityMainBinding
import com.google.android.material.tabs.TabLayoutMediator
import com.gyf.immersionbar.ktx.immersionBar
import dagger.hilt.android.AndroidEntryPoint

/**
 * The home screen: the drafts tab and the videos tab, and the way to the user centre. A file
 * shared to the app arrives here as the intent's data and type.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    private lateinit var binding: ActivityMainBinding

    private val tabs: List<Pair<Int, () -> Fragment>> = listOf(
        R.string.main_tab_draft to { Fragment() },
        R.string.main_tab_video to { Fragment() },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        immersionBar {
            statusBarDarkFont(true)
            titleBar(binding.topBar)
        }

        binding.viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = tabs.size
            override fun createFragment(position: Int) = tabs[position].second()
        }
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = getString(tabs[position].first)
        }.attach()
    }

    override fun onResume() {
        super.onResume()
        foreground = true
    }

    override fun onPause() {
        super.onPause()
        foreground = false
    }

    companion object {
        private var foreground = false

        /** True while the home screen is in front. */
        fun isForeground() = foreground
    }
}
