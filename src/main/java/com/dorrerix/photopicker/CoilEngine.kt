package com.dorrerix.photopicker

import com.zhihu.matisse.engine.ImageEngine

/**
 * Matisse 的图片加载引擎（Coil）。Matisse 的替身交给系统图库，图库自己画缩略图，
 * 所以引擎没有要实现的方法（见 stubs/com/zhihu/matisse/engine/ImageEngine.kt）
 */
class CoilEngine : ImageEngine
