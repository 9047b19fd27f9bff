package com.dorrerix.teleprompter.base

import androidx.appcompat.app.AppCompatActivity
import com.dorrerix.base.utils.EventBusObserver
import com.dorrerix.base.widget.LoadingDialog
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.views.TitleLayout

open class BaseActivity : AppCompatActivity() {

    private val loadingDialog by lazy { LoadingDialog(this) }

    /** Registers this activity with EventBus until it is destroyed. */
    fun registerEventBus() {
        lifecycle.addObserver(EventBusObserver())
    }

    fun showLoading(show: Boolean) {
        if (show) {
            if (!loadingDialog.isShowing) loadingDialog.show()
        } else if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }

    fun setLoading(loading: Boolean) = showLoading(loading)

    /** The layout's title bar (id title_bar) shows the title; its back button closes the screen. */
    fun setupTitleBar(title: String) {
        findViewById<TitleLayout>(R.id.title_bar)?.setTitleAndClicks(title, leftClick = { finish() })
    }
}
