/*
 * Runs a remote-control screen. A switch starts or stops a RemoteServer kept on the
 * activity-scoped board view model. While the server runs, a QR code and a link point a remote web
 * page at the server's WebSocket address. onViewCreated sets things up in a fixed order: draft
 * observers, then the title bar (which restores the running state if a server already exists),
 * then listeners, then Wi-Fi monitoring. The server outlives view recreation and stops only when
 * the switch goes off, Wi-Fi is lost, or the fragment is destroyed without a configuration change.
 */
package com.dorrerix.teleprompter.ui.detail.remote

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.util.AndroidRuntimeException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.gyf.immersionbar.ImmersionBar
import app.core.teleprompter.config.AppConfig
import com.dorrerix.teleprompter.databinding.FragmentRemoteBinding
import com.dorrerix.teleprompter.feature.floating.ScrollStateHub
import com.app.prompter.feature.prompt.board.BoardViewModel
import com.prompter.app.ui.detail.remote.RemoteServer
import com.prompter.app.utils.NetworkUtils
import shared.modules.teleprompter.user.UserManager
import com.dorrerix.base.utils.getColorCompat
import app.modules.prompter.utils.analytics.trackEvent
import com.dorrerix.base.utils.hide
import com.dorrerix.base.utils.isFullScreen
import com.dorrerix.base.utils.onClick
import com.dorrerix.base.utils.show
import com.dorrerix.base.utils.showIf
import com.dorrerix.base.utils.showToast
import com.dorrerix.logger.AppLogger as Logger
import com.app.pay.qrcode.QRCodeGenerator
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.ui.WebViewActivity
import com.dorrerix.teleprompter.ui.draft.DraftViewModel
import java.net.URLEncoder
import java.util.Random
import timber.log.Timber

class RemoteFragment : Fragment() {

    companion object {
        /**
         * Passes the given bundle through as the arguments unchanged; a null bundle leaves the
         * arguments null.
         */
        fun newInstance(args: Bundle?): RemoteFragment = RemoteFragment().apply { arguments = args }
    }

    /**
     * Both view models are scoped to the host activity, so the server stored on the board view
     * model is still reachable after this fragment is recreated.
     */
    private val draftViewModel by activityViewModels<DraftViewModel>()
    private val remoteViewModel by activityViewModels<BoardViewModel>()
    private var _binding: FragmentRemoteBinding? = null
    private lateinit var connectivityManager: ConnectivityManager

    /**
     * Non-null accessor; it throws if read before onCreateView has inflated the layout.
     */
    private val binding get() = _binding!!

    /**
     * 控制接口地址成生成的二维码地址
     */
    private var url = ""


    /**
     * 随机一个1w开始的端口号
     */
    private fun randomPort(): Int {
        val rand = Random()
        // nextInt(9999) yields 0 to 9998, so ports fall in 10000 to 19998; for example, a draw of
        // 4321 gives port 14321.
        return 10000 + rand.nextInt(9999)
    }


    private fun createQrBitmap(): Bitmap {
        // Uses the Wi-Fi interface address when Wi-Fi is active, otherwise NetworkUtils.wiFiIP.
        val address = if (NetworkUtils.isWiFiActive()) {
            NetworkUtils.getIPFromWiFiInfo()
        } else {
            NetworkUtils.wiFiIP
        }

        val encodedAddress = URLEncoder.encode("ws://$address:${remoteViewModel.server?.port}/service", "UTF-8")
        // Side effect: the full link is stored in url, which callers then copy into tvLink.
        url = "${AppConfig.getRemotePageUrl()}?address=$encodedAddress&userId=${UserManager.getUserId()}"
        Logger.log("websocket-------------------address: $encodedAddress" + ",  unicodeContent:  $url", true)

        // The code is drawn in the theme's primary text colour on white.
        return QRCodeGenerator.createQRCode(url, requireActivity().getColorCompat(R.color.textColorPrimary),requireActivity().getColorCompat(R.color.white))
    }

    private fun setupClickListeners() {
        binding.tvDescribe.onClick {
            val intent = Intent(requireContext(), WebViewActivity::class.java).apply {
                putExtra("extra_web_url","https://cdn.media-host.example/561b4df8-e192-4fc4-bfd5-8061bbe818e9.mp4")
            }

            // If the start is rejected with AndroidRuntimeException, it is retried with
            // FLAG_ACTIVITY_NEW_TASK, the flag needed when starting an activity from a
            // non-activity context.
            try {
                requireContext().startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                // 处理可能的异常
                requireContext().startActivity(intent.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
            }
        }
        // Same launch-and-retry pattern as the description link, with a different video page.
        binding.consBluetooth.onClick {
            val intent = Intent(requireContext(), WebViewActivity::class.java).apply {
                putExtra("extra_web_url","https://cdn.media-host.example/a9f41de9-b568-4208-a01c-b9cbb5774b9b.MP4")
            }

            try {
                requireContext().startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                // 处理可能的异常
                requireContext().startActivity(intent.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
            }
        }

        // Turning on always restarts the server, because startServer stops any existing one first.
        // The QR code is built only after the new server exists, so it carries the new port. The
        // panel's visibility follows the switch in both branches.
        binding.switchRemote.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                trackEvent("Control-on", mapOf(
                    "system" to ("android" + Build.VERSION.RELEASE)
                ))
                startServer()
                binding.ivQRCode.setImageBitmap(createQrBitmap())
                binding.tvLink.text = url
            } else {
                stopServer()
            }
            binding.llQRInfo.showIf(isChecked)
        }

        // Copies whatever tvLink currently shows, which is the last url set by the switch or by
        // the title-bar restore.
        binding.tvCopy.onClick {
            // 获取需要复制的文本
            val textToCopy = binding.tvLink.text.toString()

            // 获取剪贴板管理器
            val clipboard =
                requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            // 创建 ClipData，这里使用 ClipData.newPlainText()
            val clip = ClipData.newPlainText("link", textToCopy)

            // 设置剪贴板内容
            clipboard.setPrimaryClip(clip)

            // 提示用户复制成功
            requireActivity().showToast("复制成功")
        }
    }

    private fun observeLiveData() {
        draftViewModel.draftId.observe(viewLifecycleOwner) {
            // Reads the value back from the view model rather than from the lambda argument; both
            // come from the same emission.
            ScrollStateHub.draftId = draftViewModel.draftId.value
        }
        draftViewModel.initialContent.observe(viewLifecycleOwner) {
            ScrollStateHub.initialContent = it
            // Each new draft content is stored in the hub first, and then a sync message is sent
            // through the board view model.
            remoteViewModel.sendMessage(remoteViewModel.getSyncMessage())
        }
    }

    private fun registerNetworkCallback() {
        connectivityManager =
            requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Only Wi-Fi transports are watched, so onLost reports the loss of a Wi-Fi network, not of
        // mobile data.
        val builder = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        val request = builder.build()
        connectivityManager.registerNetworkCallback(request, networkCallback)

        // While a remote is connected, the connection banner showing connectInfo replaces the
        // scrollable setup content; otherwise the reverse.
        ScrollStateHub.connectState.observe(viewLifecycleOwner) {
            if (it) {
                binding.tvConnectInfo.text = ScrollStateHub.connectInfo
                binding.consConnect.show()
                binding.nestScroll.hide()
            } else {
                binding.consConnect.hide()
                binding.nestScroll.show()
            }
        }
    }

    private fun setupTitleBar() {
        ImmersionBar.with(this).apply {
            // The status-bar top margin is applied only when the activity is not full screen.
            if (!requireActivity().isFullScreen()) {
                titleBarMarginTop(binding.titleLayout)
            }
            init()
        }
        binding.titleLayout.setTitleAndClicks("遥控器", {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        })

        // Restores the running state after recreation. This runs before setupClickListeners, so
        // setting isChecked here does not fire the switch listener and does not restart the
        // server; the QR code is rebuilt with the existing port.
        if (remoteViewModel.server != null) {
            binding.switchRemote.isChecked = true
            binding.ivQRCode.setImageBitmap(
                createQrBitmap()
            )
            binding.tvLink.text = url
            binding.llQRInfo.show()
        }
    }

    private fun startServer() {
        // Stopping first keeps at most one server on the view model, even when the switch is
        // turned on repeatedly.
        stopServer()
        remoteViewModel.server = RemoteServer(randomPort(), remoteViewModel, draftViewModel)
        remoteViewModel.server?.start()
    }

    private fun stopServer() {
        // Connections are released before the stop, and the field is cleared last. When no server
        // exists, the ?. calls skip stop, but releaseConnections still receives null.
        remoteViewModel.releaseConnections(remoteViewModel.server)
        remoteViewModel.server?.stop()
        remoteViewModel.server = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentRemoteBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // The callback belongs to this fragment and goes with it; the recreated one registers its
        // own. On a configuration change the server is kept, because the fragment will be
        // recreated against the same view model.
        connectivityManager.unregisterNetworkCallback(networkCallback)
        if (!requireActivity().isChangingConfigurations) {
            // The page event is logged only on a real exit, not on a rotation.
            trackEvent("Control-Page", mapOf(
                "system" to ("android" + Build.VERSION.RELEASE)
            ))

            stopServer()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeLiveData()
        // Order matters: the title bar restores the switch before the switch listener is attached.
        setupTitleBar()
        setupClickListeners()
        registerNetworkCallback()
    }

    /**
     * Created once with the fragment and kept for its whole life, so the same instance can be
     * unregistered in onDestroy.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Timber.d("网络连接成功，$network")
        }

        override fun onLost(network: Network) {
            Timber.d("网络断开，$network")
            if (isAdded && activity != null) { // 检查Fragment是否已添加到Activity并且Activity非空
                // Network callbacks can arrive off the main thread, so view work is posted to the
                // UI thread and the fragment's state is checked again there.
                activity?.runOnUiThread {
                    if (isAdded && view != null && binding.switchRemote.isChecked) { // 再次检查Fragment状态及binding的有效性
                        // Setting isChecked to false also runs the off branch of the switch
                        // listener, in addition to the lines below.
                        binding.switchRemote.isChecked = false
                        binding.llQRInfo.hide()
                        stopServer()
                    }
                }
            }
        }
    }
}
