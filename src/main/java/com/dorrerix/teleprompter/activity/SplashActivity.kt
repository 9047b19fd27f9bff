/*
 * Decides at app start whether to register a tourist session or refresh trial and membership
 * status, then opens either the guide screen or the draft screen. onCreate picks the path. login
 * and getVipState each record startTime, run their requests in order, save the results through
 * BaseValue and UserUtil, and call goMain, which is also their error action. goMain reads
 * startTime to keep the splash visible for at least 500 ms in total before it navigates and
 * finishes.
 */
package com.dorrerix.teleprompter.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ktx.immersionBar
import com.dorrerix.base.BaseValue
import com.dorrerix.base.utils.launchSafe
import com.dorrerix.network.Network
import com.dorrerix.network.call.GetNetworkCall
import com.dorrerix.network.call.PostNetworkCall
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.data.LoginEntity
import com.dorrerix.teleprompter.data.TrialInfo
import com.dorrerix.teleprompter.data.VipInfo
import com.dorrerix.teleprompter.utils.UserUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 启动页
 * 1.未登录时游客登录，然后跳转引导页
 * 2.已登录时获取试用和会员信息，然后跳转主页
 */
class SplashActivity : AppCompatActivity() {


    /**
     * Set at the start of each request path and read only by goMain to measure how long loading
     * took.
     */
    private var startTime: Long = 0 //进入时的时间

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        immersionBar() //沉浸式状态栏

        lifecycleScope.launchSafe {
            // Both a non-empty token and a stored user are required; either one missing sends the
            // app back through tourist login.
            if (BaseValue.token.isNotEmpty() && UserUtil.getUser() != null) { //有token和用户信息
                getVipState()
            } else {
                login() //未登录
            }
        }
    }


    /**
     * 登录
     */
    private suspend fun login() {
        // A failed tourist login still leads on to the guide page, so startup never stalls on the
        // splash.
        lifecycleScope.launchSafe(errorAction = {
            goMain(true)
        }) {
            // 记录开始
            startTime = System.currentTimeMillis()
            //游客登录
            val loginEntity = suspendCancellableCoroutine<LoginEntity> { continuation ->
                val call = PostNetworkCall("/login/tourist", emptyMap()).createCall()
                // The callback-based call is bridged into this coroutine, which suspends until
                // TouristLoginCallback completes the continuation.
                call.enqueue(TouristLoginCallback(continuation))
                // The cancellation handler is given the same call object that was just enqueued.
                continuation.invokeOnCancellation(TouristLoginCancelHandler(call))
            }
            //保存token和用户信息
            BaseValue.saveToken(loginEntity.token)
            // The token is saved before the user, so both are present by the time the guide screen
            // opens.
            UserUtil.saveUser(loginEntity.user)
            goMain(true)
        }
    }

    /**
     * 获取会员状态
     */
    private fun getVipState() {
        // Trial and VIP requests run one after the other, so the VIP request starts only after
        // trial info has been saved.
        lifecycleScope.launchSafe(errorAction = {
            goMain()
        }) {
            // 记录开始
            startTime = System.currentTimeMillis()
            //获取试用信息
            val trialInfo = Network.get<TrialInfo>("/trial/state", emptyMap())
            //保存试用信息
            UserUtil.saveTrialInfo(trialInfo)
            //获取会员信息
            val vipInfo = suspendCancellableCoroutine<VipInfo> { continuation ->
                val call = GetNetworkCall("/vip/state", emptyMap()).createCall()
                // VipStateCallback receives the continuation that this suspension waits on.
                call.enqueue(VipStateCallback(continuation))
                continuation.invokeOnCancellation(VipStateCancelHandler(call))
            }
            //保存会员信息
            UserUtil.saveVipInfo(vipInfo)
            goMain()
        }
    }


    /**
     * 根据参数判断进入哪个页面。
     * @param goGuide:是否进入引导页
     * true：进入引导页
     * false：进入主页
     */
    private fun goMain(goGuide: Boolean = false) {
        // If loading took 180 ms, the delay is 320 ms; if it took 700 ms, 500 - 700 is coerced to
        // 0 and navigation happens at once.
        lifecycleScope.launchSafe {
            //计算耗时
            val time = System.currentTimeMillis() - startTime
            //设置默认启动时长，如果设置值小于0则取0
            val cacheTime = (500 - time).coerceAtLeast(0)
            //启动时长缓冲
            delay(cacheTime)
            //跳转
            if (goGuide) { //需要进入引导页
                startActivity(Intent(this@SplashActivity, GuideActivity::class.java))
            } else { //进入主页
                startActivity(Intent(this@SplashActivity, DraftActivity::class.java))
            }
            // Finishing removes the splash from the back stack, so pressing back from the next
            // screen does not return here.
            finish()
        }
    }


    override fun onStop() {
        super.onStop()
        // The splash also closes whenever it leaves the foreground, and lifecycleScope work is
        // cancelled on destroy, so any pending request or delay then ends without navigating.
        finish() //销毁
    }
}
