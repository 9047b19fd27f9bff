/*
 * Hosts four teleprompter pages in a swipe-disabled ViewPager2, driven by a TabLayout whose last
 * selected index is saved in TabPrefs and restored on launch. Volume keys and media-session
 * buttons are turned into HardwareKeyEvent posts on EventBus, tagged with the current page index
 * so the active page can react. Screen orientation comes from ConfigManager's config, but only
 * while system auto-rotate is off. Scroll status from ScrollStateHub is mapped into BoardViewModel
 * for as long as the activity lives.
 */
package com.dorrerix.teleprompter.ui.detail

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.TypedValue
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dorrerix.base.utils.hideStatusBar
import com.dorrerix.base.utils.isShowStatusBar
import com.dorrerix.base.utils.hideView
import com.dorrerix.base.utils.isTablet
import com.dorrerix.base.utils.scrollTabTo
import com.dorrerix.base.utils.showView
import com.dorrerix.base.utils.statusBarHeight
import app.project.prompter.config.ConfigManager
import com.dorrerix.teleprompter.databinding.ActivityTeleprompterBinding
import app.project.prompter.event.HardwareKeyEvent
import app.core.teleprompter.event.VipLogoutEvent
import app.project.prompter.prefs.TabPrefs
import com.dorrerix.teleprompter.feature.floating.ScrollStateHub
import app.core.prompter.ui.mode.record.RecordFragment
import com.dorrerix.teleprompter.ui.detail.floatting.FloatFragment
import com.dorrerix.teleprompter.ui.detail.board.BoardFragment
import com.app.prompter.feature.prompt.board.BoardViewModel
import com.dorrerix.teleprompter.ui.detail.remote.RemoteFragment
import app.project.prompter.ui.prompt.tab.PromptTab
import app.project.prompter.util.LogoutHelper
import com.dorrerix.base.utils.ViewUtils
import lib.common.navigation.routeArgs
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar
import com.dorrerix.base.utils.EventBusObserver
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.base.BaseActivity
import com.dorrerix.teleprompter.data.entities.ConfigEntity
import com.dorrerix.teleprompter.ui.draft.DraftViewModel
import dagger.hilt.android.AndroidEntryPoint
import com.dorrerix.logger.AppLogger as Logger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * EventBus registration follows the lifecycle through the EventBusObserver added in onCreate,
 * which is what lets onEvent receive VipLogoutEvent.
 */
@AndroidEntryPoint(BaseActivity::class)
class TeleprompterHostActivity : Hilt_TeleprompterHostActivity() {

    private lateinit var binding: ActivityTeleprompterBinding

    /**
     * Null until setupMediaSession runs from setupViewPager, and set back to null after release in
     * onDestroy, so every use goes through a safe call.
     */
    private var mediaSession: MediaSessionCompat? = null

    private val draftViewModel:DraftViewModel by viewModels()

    private val teleprompterViewModel:BoardViewModel by viewModels()

    /**
     * Must be assigned before onCreate reaches observeDraftId, because reading an unassigned
     * lateinit property throws.
     */
    lateinit var draftId: String

    /**
     * List order fixes each page's position, and the same index is used by the adapter, the tabs,
     * TabPrefs and HardwareKeyEvent. The factories run only when the adapter creates a page, so
     * routeArgs(this) is read at that time.
     */
    private val tabItems by lazy {
        listOf(
            PromptTab("拍摄提词") { RecordFragment.newInstance(routeArgs(this)) },
            PromptTab("悬浮提词") { FloatFragment.newInstance(routeArgs(this)) },
            PromptTab("全屏提词") { BoardFragment.newInstance(routeArgs(this)) },
            PromptTab("遥控器") { RemoteFragment.newInstance(routeArgs(this)) }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(EventBusObserver())
        binding = ActivityTeleprompterBinding.inflate(layoutInflater)
        val rootView = binding.root
        // Keeps the screen awake for the activity's whole lifetime, so the display does not sleep
        // during prompting.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(rootView)
        ImmersionBar.with(this).apply {
            if (isTablet()) this@TeleprompterHostActivity.isShowStatusBar()
            else this@TeleprompterHostActivity.hideStatusBar()
        }.init()
        // Orientation is applied before the pager and tabs are built; binding must already be
        // inflated for setupViewPager.
        applySavedOrientation()
        setupViewPager()
        observeDraftId()
        observeStatus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The callback is cleared before release so no media button reaches handleMediaButton once
        // binding is torn down.
        mediaSession?.apply {
            setCallback(null)
            release()
            this@TeleprompterHostActivity.mediaSession = null
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VipLogoutEvent) {
        LogoutHelper.handle(this, event.from)
    }

    /**
     * The listed keys are consumed with true, so the system does not change the volume and the
     * event is posted instead. Any other key falls through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_UNKNOWN,
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                val hardwareKeyEvent = HardwareKeyEvent(
                    keyCode,
                    binding.viewPager.currentItem
                )
                EventBus.getDefault().post(hardwareKeyEvent)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // The session is active only between onResume and onPause, so media buttons reach this
        // activity only while it is in the foreground.
        mediaSession?.isActive = false
    }

    override fun onResume() {
        super.onResume()
        mediaSession?.isActive = true
    }

    private fun observeDraftId() {
        draftViewModel.queryDraftById(draftId)
        // LiveData also delivers the current value once the activity starts, so the orientation
        // set in applySavedOrientation may be applied again here, and again on each later config
        // change.
        ConfigManager.config.observe(this) {
            applyConfigOrientation(it)
        }
    }

    private fun observeStatus() {
        // Observed until the activity is destroyed.
        ScrollStateHub.statusLive.observe(this) {
            teleprompterViewModel.updateStatus(teleprompterViewModel.toStatus(it))
        }
    }

    /**
     * 设置页面方向
     */
    private fun applyConfigOrientation(entity: ConfigEntity) {
        // A null orientation leaves the requested orientation unchanged. When auto-rotate is on,
        // the saved orientation is skipped.
        entity.orientation?.let { orientation ->
            if (!isAutoRotateEnabled()) {
                setRequestedOrientation(orientation)
            }
        }
    }

    /**
     * 读取页面方向
     */
    private fun applySavedOrientation() {
        // Reads the value synchronously, so it is null and nothing is applied if the config has
        // not loaded yet.
        val configEntity = ConfigManager.config.value
        configEntity?.orientation?.let { orientation ->
            if (!isAutoRotateEnabled()) setRequestedOrientation(orientation)
        }
    }

    private fun setupViewPager() = binding.run {
        setupMediaSession()
        // Swiping is off, so pages change only through tab selection.
        viewPager.isUserInputEnabled = false
        // With 4 pages, a limit of 3 keeps every page alive on both sides of any position, so
        // switching tabs does not recreate fragments.
        viewPager.offscreenPageLimit = 3
        viewPager.adapter = TabPagerAdapter()
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Keeps the tab strip in step with the pager when the page is changed in code.
                tabLayout.getTabAt(position)?.select()
            }
        })
        val position = TabPrefs.getSelectedTab()
        tabLayout.run {
            // Tabs are added before the listener is attached. TabLayout selects the first tab
            // added to an empty strip, so that selection gets no styling here.
            tabItems.forEach {
                newTab().apply {
                    text = it.title
                    setCustomView(R.layout.item_tab_teleprompter)
                    customView?.minimumWidth = resources.getDimension(R.dimen.dp_80).toInt()
                    addTab(this)
                }
            }
            // Selected and reselected tabs get 16sp dark text and unselected tabs get 14sp gray.
            // If the custom view has no text1 view, the handler returns early: the page is not
            // switched and, in onTabSelected, the index is not saved.
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

                override fun onTabSelected(tab: TabLayout.Tab) {
                    tab.customView?.findViewById<TextView>(android.R.id.text1)?.run {
                        setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            this@TeleprompterHostActivity.resources.getDimension(R.dimen.sp_16)
                        )
                        ViewUtils.setTextColorRes(this, R.color.black_1a1a1a)
                        viewPager.setCurrentItem(tab.position, false)
                        TabPrefs.setSelectedTab(tab.position)
                    } ?: return
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    tab.customView?.findViewById<TextView>(android.R.id.text1)?.run {
                        setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            this@TeleprompterHostActivity.resources.getDimension(R.dimen.sp_14)
                        )
                        ViewUtils.setTextColorRes(this, R.color.gray_666666)
                    } ?: return
                }

                // Fires when the saved index is 0, because tab 0 is already selected by addTab.
                // This is what gives it the selected style and shows its page.
                override fun onTabReselected(tab: TabLayout.Tab) {
                    tab.customView?.findViewById<TextView>(android.R.id.text1)?.run {
                        setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            this@TeleprompterHostActivity.resources.getDimension(R.dimen.sp_16)
                        )
                        ViewUtils.setTextColorRes(this, R.color.black_1a1a1a)
                        viewPager.setCurrentItem(tab.position, false)
                    } ?: return
                }
            })
            if (isTablet()) {
                // Posted so it runs after the tab strip has been laid out.
                post { scrollTabTo(this@run, this@TeleprompterHostActivity.statusBarHeight() + 1) }
            }
            // 选中上次保存的标签
            post { getTabAt(position)?.select() }
        }
    }

    /**
     * Adapter
     */
    private inner class TabPagerAdapter :
        FragmentStateAdapter(this@TeleprompterHostActivity) {

        override fun createFragment(position: Int): Fragment {
            // Each call builds a new fragment from the factory; FragmentStateAdapter handles
            // saving and restoring page state.
            return tabItems[position].fragmentFactory.invoke()
        }

        override fun getItemCount(): Int = tabItems.size
    }

    /**
     * 设置 MediaSessionCompat，用于响应媒体按钮事件
     */
    private fun setupMediaSession() {
        // The guard makes repeated calls harmless, so only one session is ever created and given
        // callbacks.
        if (mediaSession != null) return
        mediaSession =
            MediaSessionCompat(this, TeleprompterHostActivity::class.simpleName ?: "")
        mediaSession?.setCallback(
            object : MediaSessionCompat.Callback() {
                override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                    handleMediaButton(mediaButtonEvent)
                    // The return value of handleMediaButton is ignored; the base class's result is
                    // what gets returned.
                    return super.onMediaButtonEvent(mediaButtonEvent)
                }
            })
        // Declares which transport actions the session supports, so the system routes those
        // buttons to it.
        mediaSession?.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                            PlaybackStateCompat.ACTION_PLAY or
                            PlaybackStateCompat.ACTION_PAUSE
                )
                .build()
        )
        @Suppress("DEPRECATION")
        mediaSession?.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
    }

    /**
     * 将媒体按键的按下动作通过 EventBus 转发给当前页面
     */
    private fun handleMediaButton(mediaButtonEvent: Intent): Boolean {
        if (Intent.ACTION_MEDIA_BUTTON == mediaButtonEvent.action
        ) {
            val event: KeyEvent? =
                mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
            if (event == null) return false
            Logger.debug("onMediaButtonEvent event= $event")
            // Only key-down is forwarded, so one press posts one event even though the matching
            // key-up also arrives.
            if (event.action == KeyEvent.ACTION_DOWN) {
                val hardwareKeyEvent = HardwareKeyEvent(
                    event.action,
                    binding.viewPager.currentItem
                )
                EventBus.getDefault().post(hardwareKeyEvent)
                return true
            }
        }
        return false
    }

    /**
     * 显示或隐藏标签栏
     */
    fun setTabLayoutVisible(show: Boolean) = binding.run {
        // Lets callers outside this class show or hide the tab strip. The pager stays on its
        // current page either way.
        if (show) tabLayout.showView() else tabLayout.hideView()
    }

    /**
     * 是否开启自动旋转
     *
     * @return 是否开启自动旋转 true 是
     */
    private fun isAutoRotateEnabled(): Boolean = Settings.System.getInt(
        contentResolver, Settings.System.ACCELEROMETER_ROTATION,
        0
    ) == 1
}
