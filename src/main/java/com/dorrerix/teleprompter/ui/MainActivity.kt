/*
 * Builds the home screen as a ViewPager2 with two tab fragments and their labels. On first start
 * it opens the guide; it also reports base values and may show a server popup. A shared file that
 * arrives through onCreate or onNewIntent is read on an IO thread and saved as a new draft through
 * DraftViewModel, then announced with a DraftChangeEvent.
 */
package com.dorrerix.teleprompter.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.dorrerix.base.BaseValue
import com.dorrerix.base.utils.launchSafe
import com.dorrerix.base.utils.setOnClick
import com.dorrerix.network.CommonNetwork
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.databinding.ActivityMainBinding
import com.dorrerix.teleprompter.ui.guide.GuideActivity
import com.dorrerix.teleprompter.ui.usercenter.UserActivity
import com.dorrerix.teleprompter.ui.video.VideoListFragment
import com.google.android.material.tabs.TabLayoutMediator
import com.gyf.immersionbar.ktx.immersionBar
import dagger.hilt.android.AndroidEntryPoint
import androidx.activity.viewModels
import com.dorrerix.teleprompter.ui.draft.DraftFragment
import com.dorrerix.teleprompter.ui.draft.DraftViewModel
import app.modules.main.event.DraftChangeEvent
import app.modules.main.event.DraftChangeType
import core.shared.data.manager.ShareTypeRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * The home screen: the drafts tab and the videos tab, and the way to the user centre. A file
 * shared to the app arrives here as the intent's data and type.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    private lateinit var binding: ActivityMainBinding
    private val draftViewModel: DraftViewModel by viewModels()

    /**
     * Each pair holds a tab label and a fragment factory. The adapter and the tab titles both look
     * them up by pager position.
     */
    private val tabs: List<Pair<Int, () -> Fragment>> = listOf(
        R.string.main_tab_draft to { DraftFragment() },
        R.string.main_tab_video to { VideoListFragment() },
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
            // The factory makes a new fragment each time the adapter asks.
            override fun createFragment(position: Int) = tabs[position].second()
        }
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = getString(tabs[position].first)
        }.attach()
        // This handles the launch intent; onNewIntent handles later ones while this activity is
        // alive.
        importSharedText(intent)
        binding.tvMine.setOnClick {
            startActivity(Intent(this, UserActivity::class.java))
        }

        // The first-run guide opens once, over the home screen of the first start.
        if (!BaseValue.get(KEY_GUIDE_SHOWN, false)) {
            // The flag is saved before the guide starts, so the guide is not shown again even if
            // this screen is re-created.
            BaseValue.save(KEY_GUIDE_SHOWN, true)
            startActivity(Intent(this, GuideActivity::class.java))
        }
        CommonNetwork.uploadBaseValue()
        lifecycleScope.launchSafe {
            CommonNetwork.showPopupDialog(this@MainActivity)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        importSharedText(intent)
    }

    /** Shared text of a supported type (the splash hands on its data and type) becomes a new draft. */
    private fun importSharedText(intent: Intent) {
        val uri = intent.data ?: return
        // A MIME type that is not in the registry's supported list stops the import.
        if (!ShareTypeRegistry.getSupportedTypes().contains(intent.type)) return
        lifecycleScope.launch {
            try {
                // The file is read on the IO dispatcher. A null stream ends the import quietly.
                val text = withContext(Dispatchers.IO) {
                    contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                } ?: return@launch
                draftViewModel.setNewContent(text)
                // No event is posted when saving gives null.
                val draft = draftViewModel.saveNewDraft() ?: return@launch
                EventBus.getDefault().post(DraftChangeEvent(DraftChangeType.ADD, draft))
            } catch (e: Exception) {
                // An unreadable URI or a failed save is logged, not shown to the user.
                Timber.e(e)
            }
        }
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
        private const val KEY_GUIDE_SHOWN = "key_guide_shown"

        /**
         * A process-wide flag that onResume sets and onPause clears, so it follows the last of
         * those calls.
         */
        private var foreground = false

        /** True while the home screen is in front. */
        fun isForeground() = foreground
    }
}
