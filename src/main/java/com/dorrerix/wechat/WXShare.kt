/*
 * Builds WeChat SendMessageToWX requests for text, a bitmap or a webpage link and sends them
 * through the shared api held by WXManager. Each share method wraps its content in a media object
 * and puts that into a WXMediaMessage. It then sends a Req whose transaction joins a type tag to
 * the current time and whose scene comes from the timeLine flag. Text and webpage shares send
 * nothing when WXManager.api is null, while the image share throws.
 */
package com.dorrerix.wechat

import android.graphics.Bitmap
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject

object WXShare {
    /**
     * Thumbnail edge in pixels for image shares, so thumbnails are always 150 by 150.
     */
    private const val THUMB_SIZE = 150
    /**
     * Byte budget of 32768 passed to BitmapUtils for webpage thumbnails.
     */
    private const val THUMB_IMAGE_SIZE_32 = 32 * 1024


    /**
     * Appends the millisecond clock to the tag, e.g. "img" at millisecond 123 gives "img123"; a
     * null tag gives just "123". Two calls with the same tag in the same millisecond get the same
     * id.
     */
    private fun buildTransaction(type: String?): String =
        if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()


    /**
     * 文字
     */
    fun shareText(text: String, timeLine: Boolean = false) {
        // 初始化一个 WXTextObject 对象，填写分享的文本内容
        val textObj = WXTextObject().apply {
            this.text = text
        }

        // 用 WXTextObject 对象初始化一个 WXMediaMessage 对象
        val msg = WXMediaMessage().apply {
            mediaObject = textObj
            // The text doubles as the message description.
            description = text
        }

        // 构造一个 Req
        val req = SendMessageToWX.Req().apply {
            transaction = buildTransaction("text") // transaction 字段用于唯一标识一个请求
            message = msg
            scene = getShareScene(timeLine)
        }
        WXManager.api?.sendReq(req)
    }


    /**
     * 发送图片
     */
    fun shareBitmap(bmp: Bitmap, timeLine: Boolean = false) {
        val imageObj = WXImageObject(bmp)

        val msg = WXMediaMessage()
        msg.mediaObject = imageObj

        //设置缩略图
        val thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true)
        // After this call the caller's bitmap can no longer be drawn or reused. A bitmap already of
        // thumbnail size may come back as the thumbnail itself, which is recycled once compressed.
        if (thumbBmp !== bmp) bmp.recycle()
        // The thumbnail is stretched to a square whatever the source aspect ratio, so a 300 by 100
        // bitmap comes out squashed.
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true)

        val req = SendMessageToWX.Req().apply {
            transaction = buildTransaction("img")
            message = msg
            scene = getShareScene(timeLine)
        }
        // Unlike the other share methods, this throws NullPointerException if WXManager.api has
        // not been set.
        WXManager.api!!.sendReq(req)
    }

    /**
     * 分享网页
     */
    fun shareWeb(
        url: String,
        title: String,
        description: String,
        thumbBmp: Bitmap,
        timeLine: Boolean = false
    ) {
        val webpageObj = WXWebpageObject().apply {
            webpageUrl = url
        }

        val msg = WXMediaMessage(webpageObj).apply {
            this.title = title
            this.description = description
            // The thumbnail is encoded as PNG under the 32 KiB budget rather than scaled to
            // THUMB_SIZE.
            this.thumbData = BitmapUtils.getStaticSizeBitmapByteByBitmap(
                thumbBmp,
                THUMB_IMAGE_SIZE_32,
                Bitmap.CompressFormat.PNG
            )
        }

        val req = SendMessageToWX.Req().apply {
            transaction = buildTransaction("webpage")
            message = msg
            scene = getShareScene(timeLine)
        }
        WXManager.api?.sendReq(req)
    }

    /**
     * true posts to the Moments timeline, false sends to a chat session.
     */
    private fun getShareScene(timeLine: Boolean): Int =
        if (timeLine) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
}
