/*
 * Lists saved drafts in a three-column grid and routes taps from it: tapping a draft asks for
 * camera, microphone and storage permissions and then opens the recording screen, while a long
 * press enters a delete mode. The view model's draft LiveData fills the adapter and the activity's
 * own list, and both must hold the same items because click positions index the activity list. On
 * first launch a privacy dialog must be accepted, and each time the screen pauses, saved user
 * settings are copied into VideoConfig. Back must be pressed twice within two seconds to exit.
 */
package com.dorrerix.teleprompter.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gyf.immersionbar.ImmersionBar
import com.permissionx.guolindev.PermissionX
import com.umeng.analytics.MobclickAgent
import com.dorrerix.base.BaseValue
import com.dorrerix.base.ui.PrivacyAgreementDialog
import com.dorrerix.base.utils.toast
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.adapter.DraftAdapter
import com.dorrerix.teleprompter.data.Draft
import com.dorrerix.teleprompter.ui.usercenter.AboutActivity
import com.dorrerix.teleprompter.utils.SPUtil
import com.dorrerix.teleprompter.utils.UserUtil
import com.dorrerix.teleprompter.viewmodel.DraftViewModel
import com.dorrerix.teleprompter.widget.CommonConfirmDialog

class DraftActivity : AppCompatActivity() {

    /**
     * Starts with the empty draftList and is given each new list by the allDrafts observer.
     */
    private lateinit var adapter: DraftAdapter
    private lateinit var viewModel: DraftViewModel
    private lateinit var addTv: TextView
    private lateinit var dialog: CommonConfirmDialog

    companion object {
        const val TAG = "DraftActivity"
        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        private const val REQUEST_CODE_PERMISSIONS = 10
    }

    /**
     * Time of the last back press in milliseconds; zero means the first press always only shows
     * the toast.
     */
    private var exitTime = 0L
    /**
     * Tap handlers index this list by adapter position, so the observer replaces it together with
     * the adapter's list.
     */
    var draftList = arrayListOf<Draft>()
    /**
     * True while delete mode is on; a tap on a draft's text is ignored until the add button ends
     * the mode.
     */
    var isLongPress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_draft)
        ImmersionBar.with(this)
            .autoStatusBarDarkModeEnable(true)
            .init()

        // 初始化视图和观察者
        initView()
        // Runs after initView because the observer uses the lateinit viewModel and adapter that
        // initView sets.
        initObservers()

        // 检查隐私政策
        checkPrivacy()

        // 两次返回间隔不超过 2 秒才退出
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // For example, a press at 10000 ms with exitTime 0 gives 10000 > 2000 and only
                // shows the toast; a next press at 11500 gives 1500 and finishes.
                if (System.currentTimeMillis() - exitTime > 2000)
                    this@DraftActivity.toast("再按一次退出")
                else {
                    finish()
                }
                // Updated on every press, so each toast starts a new two-second window.
                exitTime = System.currentTimeMillis()
            }
        })
    }

    override fun onPause() {
        super.onPause()
        // Reloads on every pause, including when this screen opens the recording screen, so
        // VideoConfig reflects the latest saved settings.
        getUserConfig()
    }

    private fun initView() {
        viewModel = ViewModelProvider(this)[DraftViewModel::class.java]

        addTv = findViewById(R.id.addText)
        dialog = CommonConfirmDialog(this)

        // 三列纵向网格
        val layoutManager = GridLayoutManager(this, 3)
        layoutManager.orientation = GridLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager

        // The adapter first gets the current list, which is empty until allDrafts emits.
        adapter = DraftAdapter(draftList)
        findViewById<RecyclerView>(R.id.recyclerView).adapter =
            adapter
        // Called last because the listeners it sets need adapter, addTv and dialog to be
        // initialized.
        initClick()
    }

    private fun initClick() {
        findViewById<ImageView>(R.id.iv_about).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    AboutActivity::class.java
                )
            )
        }
        // The VIP icon is shown and given a click handler only for users who are not trial VIP.
        if (!UserUtil.isTrialVip()) {
            findViewById<ImageView>(R.id.iv_vip).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_vip).setOnClickListener {
                startActivity(
                    Intent(
                        this,
                        VipActivity::class.java
                    )
                )
            }
        }
        findViewById<LinearLayout>(R.id.addText_layout).setOnClickListener {
            // The button label doubles as the mode flag: "完成" means delete mode is on, so a tap
            // leaves that mode instead of adding a draft.
            if (addTv.text == "完成") {
                addTv.text = "添加文稿"
                findViewById<ImageView>(R.id.addImg).visibility = View.VISIBLE
                adapter.showDeleteIcon = false
                adapter.notifyDataSetChanged()
                // Cleared so that tapping a draft opens it again.
                isLongPress = false
            } else {
                val editIntent = Intent(this, DraftEditActivity::class.java)
                editIntent.action = DraftEditActivity.ACTION_ADD
                startActivity(editIntent)
                MobclickAgent.onEvent(applicationContext, "Document-Add");
            }
        }

        adapter.setOnItemLongClickListener(object : DraftAdapter.OnItemLongClickListener {
            @Suppress("DEPRECATION")
            @SuppressLint("ServiceCast")
            override fun onItemLongClick(view: View?, position: Int) {
                // 长按时触发触觉反馈（震动）
                isLongPress = true
                addTv.text = "完成"
                // Uses the deprecated duration-only vibrate call, whose warning is suppressed
                // above.
                val vibrator = getSystemService(Service.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(500) // 震动500毫秒（0.5秒）
                // Every item shows its delete icon, and the add icon is hidden until the user taps
                // "完成".
                adapter.showDeleteIcon = true
                findViewById<ImageView>(R.id.addImg).visibility = View.GONE
                adapter.notifyDataSetChanged()
                Log.d(TAG, "adapter.setOnItemLongClickListener")
            }
        })

        adapter.setOnItemOnclickListener(object : DraftAdapter.OnItemOnclickListener {
            override fun onItemOnclick(view: View?, position: Int) {
                Log.d(TAG, "click ${view?.id} position is $position")
                // Read before the switch, so any tapped view needs a position that is valid in the
                // activity's list.
                val clickDraft = draftList[position]
                when (view?.id) {
                    R.id.fileText -> {
                        if (!isLongPress) {
                            takeVideoPermissions(clickDraft)
                        }
                    }

                    R.id.delete_text_img -> {
                        // Replaced on every delete tap, so the shared dialog always deletes the
                        // draft tapped most recently.
                        dialog.confirmEvent = {
                            viewModel.delete(clickDraft)
                            Log.d(TAG, "delete ${clickDraft.createDate}")
                        }
                        dialog.show()
                    }
                }
            }
        })

    }

    private fun initObservers() {
        // 观察 allDrafts 的变化
        viewModel.allDrafts.observe(this) { drafts ->
            // 更新 UI 列表显示
            adapter.draftList = drafts
            adapter.notifyDataSetChanged()  // 通知适配器数据变化
            // Keeps the activity list the same object as the adapter's list, so positions from the
            // adapter match.
            draftList = drafts as ArrayList<Draft>
        }
    }

    private fun checkPrivacy() {
        // Defaults to false, so the dialog appears until the user has agreed once.
        val isGlobalPrivacy = BaseValue.get(
            "show_privacy",
            false
        )
        if (!isGlobalPrivacy) {
            val dialog = PrivacyAgreementDialog(this)
            dialog.appName = getString(R.string.app_name)
            dialog.clickUserAgreement = {
                val intent =
                    Intent(this, WebViewActivity::class.java)
                intent.putExtra(WebViewActivity.EXTRA_WEB_URL, "https://base.vendor.example/blog/mf8pg6")
                startActivity(intent)
            }
            dialog.clickPrivacyAgreement = {
                val intent =
                    Intent(this, WebViewActivity::class.java)
                intent.putExtra(WebViewActivity.EXTRA_WEB_URL, "https://base.vendor.example/blog/e2s3z1")
                startActivity(intent)
            }
            // Declining closes the app's main screen, so the list can't be used without agreement.
            dialog.disagree = {
                finish()
            }
            // Saving true here is what keeps the dialog from showing on later launches.
            dialog.agree = {
                BaseValue.save(
                    "show_privacy",
                    true
                )
                MobclickAgent.onEvent(applicationContext, "Agreement-Agree");
            }
            dialog.show()
        }
    }

    private fun checkPermissions(): Boolean {
        return REQUIRED_PERMISSIONS.all {
            // True only if every permission in REQUIRED_PERMISSIONS is granted; an empty array
            // would also give true.
            ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun takeVideoPermissions(draft: Draft) {
        // Asks for the same three permissions as REQUIRED_PERMISSIONS, and permissions already
        // granted are not asked for again.
        PermissionX.init(this)
            .permissions(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .onForwardToSettings { scope, deniedList ->
                scope.showForwardToSettingsDialog(
                    deniedList,
                    "您需要去应用程序设置当中手动开启相关权限",
                    "去设置"
                )
            }
            .request { allGranted, _, _ ->
                if (allGranted) {
                    // Recording opens only when all three are granted; a partial grant does
                    // nothing and shows no message.
                    startVideoActivity(draft)
                    MobclickAgent.onEvent(applicationContext, "document-Open");
                }
            }

    }

    private fun startVideoActivity(clickDraft: Draft) {
        val intent = Intent(this, VideoActivity::class.java)
        val bundle = Bundle().apply {
            // The recording screen gets the draft's createDate and text under these keys, so it
            // must read the same names.
            putLong("createDate", clickDraft.createDate)
            putString("text", clickDraft.text)
        }
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun getUserConfig() {
        // Each field is loaded under its own SPUtil key; seekBarMarginLeft is read from the
        // SEEK_BAR_SPEED key.
        VideoConfig.dHeight = SPUtil.getConfig(this, SPUtil.HEIGHT)
        VideoConfig.dWidth = SPUtil.getConfig(this, SPUtil.WIDTH)
        VideoConfig.dMarginLeft = SPUtil.getConfig(this, SPUtil.MARGIN_LEFT)
        VideoConfig.dMarginTop = SPUtil.getConfig(this, SPUtil.MARGIN_TOP)
        VideoConfig.vIsCloseCamera = SPUtil.getConfig(this, SPUtil.IS_CLOSE_CAMERA)
        VideoConfig.seekBarMarginLeft = SPUtil.getConfig(this, SPUtil.SEEK_BAR_SPEED)
        VideoConfig.dSpeed = SPUtil.getConfig(this, SPUtil.SPEED)
        VideoConfig.dFontColor = SPUtil.getConfig(this, SPUtil.FONT_COLOR)
        VideoConfig.dFontSize = SPUtil.getConfig(this, SPUtil.FONT_SIZE)
    }
}
