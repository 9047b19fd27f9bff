// Stand-in for Matisse's com.zhihu.matisse.engine.ImageEngine, the image loader Matisse's own
// gallery draws thumbnails with. The stand-in Matisse hands on to the system picker, which draws
// its own, so nothing here calls an engine: the interface has no members.
package com.zhihu.matisse.engine

interface ImageEngine
