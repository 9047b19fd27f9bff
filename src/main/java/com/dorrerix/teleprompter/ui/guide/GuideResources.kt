package com.dorrerix.teleprompter.ui.guide

import com.dorrerix.teleprompter.R

/**
 * 引导页每页的图片和图标，按页序号取用
 */
object GuideResources {

    /**
     * Indexed by the page position, so it must stay the same length as guideTitleArray.
     */
    private val guideImgArray = intArrayOf(
        R.drawable.guide_img0,
        R.drawable.guide_img1
    )

    private val guideTitleArray = intArrayOf(
        R.drawable.guide_title_0,
        R.drawable.guide_title_1
    )

    fun getGuideImages(): IntArray = guideImgArray

    fun getGuideIcons(): IntArray = guideTitleArray
}
