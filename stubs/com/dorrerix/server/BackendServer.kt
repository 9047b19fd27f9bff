// Stand-in for the app's backend (NetworkHost.BASE_HOST, https://backend.example, and the upload
// signer https://base.uploads.example/oss/sign/once): a small HTTP server on loopback that does
// the work in memory. Tourist, SMS-code and password login, tokens, users, VIP state (never VIP),
// popups, client info and sessions, drafts and their sync, goods and orders (never paid), voice
// config, reports, uploads, feedback, the captcha page, account closing.
// Replies are {"data": ...}; errors are HTTP 200 with {"error": {"message", "code"}}.
package com.dorrerix.server

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object BackendServer {

    /** System property with the AES key that SecurityUtil decrypts with (see [encrypt]). */
    const val KEY_PROPERTY = "dorrerix.security.key"

    /** DraftSyncEntity.type of a deleted draft; any other type saves the article. */
    const val DRAFT_DELETE = 2

    private const val SMS_CODE_TTL = 5 * 60 * 1000L

    private class ApiError(val code: Int, message: String) : Exception(message)

    private class Req(
        val method: String,
        val path: String,
        val params: Map<String, Any?>,
        val header: (String) -> String,
        val body: ByteArray,
        val contentType: String,
    ) {
        fun str(key: String): String = when (val v = params[key]) {
            null -> ""
            is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
            else -> v.toString()
        }

        fun long(key: String): Long = (params[key] as? Number)?.toLong() ?: str(key).toLongOrNull() ?: 0L
    }

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private class User(val userId: String, var mobile: String = "", var password: String = "") {
        var recognizeMillis = 0L
    }

    private class ServerDraft(
        val id: String, var text: String, var uploadTime: Long, val createTime: Long,
        var course: Boolean, var deleted: Boolean, var seq: Long,
    )

    private class Goods(
        val goodsId: String, val name: String, val month: String, val price: Int, val originalPrice: Int,
    )

    private class Order(val orderNo: String, val userId: String, val goods: Goods, val amount: Int)

    private class Upload(val name: String, val type: String, val bytes: ByteArray)

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val random = SecureRandom()
    private val lock = Any()
    private var server: HttpServer? = null

    /** The base URL while running, e.g. http://127.0.0.1:40123; empty when stopped. */
    @Volatile
    var baseUrl: String = ""
        private set

    // ---- state (guarded by lock) ----
    private val log = mutableListOf<String>()
    private val failures = mutableMapOf<String, Int>()
    private val users = mutableMapOf<String, User>()
    private val tokens = mutableMapOf<String, String>() // token -> userId
    private val touristOfClient = mutableMapOf<String, String>() // qz-client -> userId
    private val smsCodes = mutableMapOf<String, Pair<String, Long>>() // phone -> code, expiry
    private val captchas = mutableMapOf<String, String>() // captchaId -> phone
    private val tickets = mutableMapOf<String, String>() // unused ticket -> phone
    private val clients = mutableMapOf<String, Map<String, Any?>>()
    private val sessions = mutableMapOf<String, MutableMap<String, Any?>>()
    private var popup: Map<String, String>? = null
    private val popupShownTo = mutableSetOf<String>()
    private val popupReports = mutableListOf<Pair<String, Int>>()
    private val drafts = mutableMapOf<String, MutableMap<String, ServerDraft>>() // userId -> id -> draft
    private var lastSeq = 0L
    private val orders = linkedMapOf<String, Order>()
    private val uploads = mutableMapOf<String, Upload>()
    private val feedback = mutableListOf<Map<String, Any?>>()
    private val reportDetails = mutableListOf<Map<String, Any?>>()
    private var nextId = 1L

    private val goods = listOf(
        Goods("vip_month", "月度会员", "1", 1800, 3000),
        Goods("vip_quarter", "季度会员", "3", 4500, 9000),
        Goods("vip_half_year", "半年会员", "6", 6800, 18000),
    )

    /** Starts the server on a free loopback port (once) and returns its base URL. */
    @JvmStatic
    fun start(): String = synchronized(lock) {
        server?.let { return baseUrl }
        if (System.getProperty(KEY_PROPERTY).isNullOrEmpty()) {
            System.setProperty(KEY_PROPERTY, UUID.randomUUID().toString().replace("-", ""))
        }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        println("[backend] listening on $baseUrl")
        baseUrl
    }

    @JvmStatic
    fun stop() = synchronized(lock) {
        server?.stop(0)
        server = null
        baseUrl = ""
    }

    // ---- test API ----

    /** Forgets every user, token, draft, order, popup, failure and the request log. */
    fun reset() = synchronized(lock) {
        listOf(log, popupReports, feedback, reportDetails).forEach { it.clear() }
        listOf(failures, users, tokens, touristOfClient, smsCodes, captchas, tickets, clients, sessions,
            drafts, orders, uploads).forEach { it.clear() }
        popup = null
        popupShownTo.clear()
    }

    /** "METHOD /path" of every request so far. */
    fun requests(): List<String> = synchronized(lock) { log.toList() }

    /** Answers [path] with HTTP [status] (a plain error) until [clearFailures]. */
    fun fail(path: String, status: Int = 500) = synchronized(lock) { failures[path] = status }

    fun clearFailures() = synchronized(lock) { failures.clear() }

    /** The popup `/base/popups` returns to each client until that client reports it shown. */
    fun setPopup(id: String, content: String, left: String, leftUrl: String, right: String, rightUrl: String) =
        synchronized(lock) {
            popup = mapOf("id" to id, "content" to content, "left" to left, "leftUrl" to leftUrl,
                "right" to right, "rightUrl" to rightUrl)
            popupShownTo.clear()
        }

    /** (id, action) of every popup report: 0 shown, then the action the app sends per button. */
    fun popupReports(): List<Pair<String, Int>> = synchronized(lock) { popupReports.toList() }

    /** The SMS code last sent to [phone], or null. */
    fun lastSmsCode(phone: String): String? = synchronized(lock) { smsCodes[phone]?.first }

    /** Gives the account of [phone] a password (creating the account), for password login. */
    fun setPassword(phone: String, password: String) = synchronized(lock) {
        userByMobile(phone, null).password = password
    }

    /** The user id the [token] belongs to, or null. */
    fun userIdOf(token: String): String? = synchronized(lock) { tokens[token] }

    /** Makes a draft on the server side, as another device would; returns its server id. */
    fun putDraft(userId: String, text: String, createTime: Long = System.currentTimeMillis() / 1000): String =
        synchronized(lock) {
            val id = "s${nextId++}"
            drafts.getOrPut(userId) { mutableMapOf() }[id] =
                ServerDraft(id, text, createTime, createTime, false, false, nextSeq())
            id
        }

    /** The texts of the live server-side drafts of [userId]. */
    fun draftTexts(userId: String): List<String> = synchronized(lock) {
        drafts[userId].orEmpty().values.filter { !it.deleted }.map { it.text }
    }

    /** Total recognition time reported by [userId] through `/user/report`. */
    fun reportedDuration(userId: String): Long = synchronized(lock) { users[userId]?.recognizeMillis ?: 0L }

    fun reportDetails(): List<Map<String, Any?>> = synchronized(lock) { reportDetails.toList() }

    fun feedback(): List<Map<String, Any?>> = synchronized(lock) { feedback.toList() }

    /** Order numbers made so far (none is ever paid). */
    fun orderNumbers(): List<String> = synchronized(lock) { orders.keys.toList() }

    /** Session records posted to `/base/client/session`, by session id. */
    fun sessions(): Map<String, Map<String, Any?>> = synchronized(lock) { sessions.mapValues { it.value.toMap() } }

    /** Base info posted to `/base/client`, by clientId. */
    fun clients(): Map<String, Map<String, Any?>> = synchronized(lock) { clients.toMap() }

    // ---- crypto shared with SecurityUtil ----

    /**
     * As SecurityUtil.decryptString reads it: AES/CBC/PKCS5Padding with the UTF-8 bytes of the
     * [KEY_PROPERTY] setting as key; Base64 of IV (16 bytes) + cipher text.
     */
    fun encrypt(plain: String): String {
        val key = System.getProperty(KEY_PROPERTY).orEmpty().toByteArray()
        val iv = ByteArray(16).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plain.toByteArray()))
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val req = read(ex)
            synchronized(lock) {
                log += "${req.method} ${req.path}"
                val failure = failures[req.path]
                if (failure != null) {
                    Reply(failure, "{\"error\":{\"message\":\"服务器错误\",\"code\":$failure}}".toByteArray())
                } else try {
                    route(req)
                } catch (e: ApiError) {
                    error(e.code, e.message ?: "")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, "{\"error\":{\"message\":\"服务器错误\",\"code\":500}}".toByteArray())
        }
        println("[backend] ${ex.requestMethod} ${ex.requestURI.path} -> ${reply.status}")
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun read(ex: HttpExchange): Req {
        val body = ex.requestBody.use { it.readBytes() }
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val params = mutableMapOf<String, Any?>()
        params += formFields(ex.requestURI.rawQuery.orEmpty())
        val text = String(body)
        when {
            type.contains("x-www-form-urlencoded") -> params += formFields(text)
            text.trimStart().startsWith("{") -> (json.fromJson(text) as? Map<*, *>)?.forEach { (k, v) ->
                params[k.toString()] = v
            }
        }
        return Req(ex.requestMethod, ex.requestURI.path, params,
            { ex.requestHeaders.getFirst(it).orEmpty() }, body, type)
    }

    private fun formFields(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun ok(data: Any? = emptyMap<String, Any>()) = Reply(200, json.toJson(mapOf("data" to data)).toByteArray())

    private fun error(code: Int, message: String) =
        Reply(200, json.toJson(mapOf("error" to mapOf("message" to message, "code" to code))).toByteArray())

    private fun html(title: String, body: String) = Reply(200, ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
        "<meta name=\"viewport\" content=\"width=device-width\"><title>$title</title></head><body>" +
        "<h3>$title</h3>$body</body></html>").toByteArray(), "text/html; charset=utf-8")

    /** The data of an encrypted request: signed and encrypted, echoing the request's id. */
    private fun encryptedReply(req: Req, data: Any?): Reply {
        val encrypted = encrypt(json.toJson(mapOf("qzRequestId" to req.str("qzRequestId"), "data" to data)))
        // No key pair exists, so the "sign" is only a digest of the data and verifies nowhere.
        val sign = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(encrypted.toByteArray()))
        return Reply(200, json.toJson(mapOf("sign" to sign, "data" to encrypted)).toByteArray())
    }

    private fun route(req: Req): Reply = when (req.path) {
        // base
        "/base/client" -> {
            clients[req.str("clientId").ifEmpty { req.header("qz-client") }] = req.params.toMap()
            ok()
        }
        "/base/client/session" -> session(req)
        "/base/popups" -> ok(popup?.takeIf { req.header("qz-client") !in popupShownTo } ?: mapOf("id" to ""))
        "/base/popups/report" -> {
            val action = req.long("action").toInt()
            popupReports += req.str("id") to action
            if (action == 0 && req.str("id") == popup?.get("id")) popupShownTo += req.header("qz-client")
            ok()
        }
        "/base/sms/oauth/key" -> ok(mapOf("key" to encrypt("stand-in-one-tap-sdk-key")))
        "/base/assistant/config" -> {
            val business = req.str("business").ifEmpty { "COPYWTITING_TELEPROMPTER_CLASS" }
            ok(mapOf("userName" to "gh_assistant", "path" to "pages/assistant/index?business=$business",
                "url" to "$baseUrl/h5/assistant", "qrCodeUrl" to "$baseUrl/h5/assistant"))
        }
        "/base/feedback" -> {
            if (req.str("content").isBlank()) throw ApiError(1, "请填写反馈内容")
            feedback += req.params + ("userId" to tokens[req.header("qz-token")])
            ok()
        }
        "/oss/sign/once" -> upload(req)
        // login and user
        "/login/tourist" -> {
            val client = req.header("qz-client")
            val known = touristOfClient[client]?.let { users[it] }?.takeIf { it.mobile.isEmpty() }
            val user = known ?: newUser().also { touristOfClient[client] = it.userId }
            ok(login(user))
        }
        "/captcha/init" -> {
            // The captcha is only a page whose button posts the captchaId to /captcha/verify. No
            // challenge is shown or checked, so any press yields a ticket, unlike a real captcha
            // service where the user must solve something.
            val captchaId = "c${nextId++}"
            captchas[captchaId] = req.str("phone")
            ok(mapOf("ticket" to "", "type" to 1, "captchaId" to captchaId,
                "rawContent" to "$baseUrl/captcha/page?captchaId=$captchaId"))
        }
        "/captcha/page" -> captchaPage(req.str("captchaId"))
        "/captcha/verify" -> {
            val phone = captchas.remove(req.str("captchaId"))
            if (phone == null) {
                ok(mapOf("retry" to true, "success" to false, "ticket" to ""))
            } else {
                val ticket = UUID.randomUUID().toString()
                tickets[ticket] = phone
                ok(mapOf("retry" to false, "success" to true, "ticket" to ticket))
            }
        }
        "/login/sms/code" -> {
            val phone = phone(req)
            val ticketPhone = tickets.remove(req.str("ticket")) ?: throw ApiError(1006, "请先完成安全验证")
            if (ticketPhone.isNotEmpty() && ticketPhone != phone) throw ApiError(1006, "请先完成安全验证")
            val code = (100000 + random.nextInt(900000)).toString()
            smsCodes[phone] = code to System.currentTimeMillis() + SMS_CODE_TTL
            // No text message leaves this process. The six-digit code is only printed to standard
            // output and kept in smsCodes until it expires, and lastSmsCode reads it from there.
            // An SMS login backend would deliver the code to the phone.
            println("[backend] SMS to $phone: 验证码 $code")
            ok()
        }
        "/login/phone" -> {
            val phone = phone(req)
            val secret = req.str("captcha")
            if (req.long("type") == 2L) {
                val user = users.values.firstOrNull { it.mobile == phone }
                if (user == null || user.password.isEmpty() || user.password != secret) {
                    throw ApiError(1005, "账号或密码错误")
                }
                ok(login(user))
            } else {
                val (code, expiry) = smsCodes[phone] ?: throw ApiError(1004, "验证码已失效，请重新获取")
                if (System.currentTimeMillis() > expiry) throw ApiError(1004, "验证码已失效，请重新获取")
                if (code != secret) throw ApiError(1003, "验证码错误")
                smsCodes.remove(phone)
                ok(login(userByMobile(phone, tokens[req.header("qz-token")]?.let { users[it] })))
            }
        }
        "/login/logout" -> {
            user(req)
            tokens.remove(req.header("qz-token"))
            ok()
        }
        "/login/wx/qrcode/signature" -> {
            val nonce = UUID.randomUUID().toString().replace("-", "")
            val timestamp = (System.currentTimeMillis() / 1000).toString()
            val signature = MessageDigest.getInstance("SHA-1").digest("noncestr=$nonce&timestamp=$timestamp".toByteArray())
                .joinToString("") { "%02x".format(it) }
            ok(mapOf("nonceStr" to nonce, "signature" to signature, "timestamp" to timestamp))
        }
        // No carrier gateway and no WeChat here: a one-tap token or a WeChat code can't be
        // exchanged for an account.
        "/login/onekey", "/login/wx" -> throw ApiError(1008, "该登录方式暂不可用，请使用手机号登录")
        "/user/info" -> ok(userJson(user(req)))
        "/user/close/config" -> {
            val user = user(req)
            ok(mapOf("title" to "注销账号", "content" to "注销后账号信息和云端草稿将被删除且无法恢复，确定注销吗？",
                "leftButtonText" to "取消", "rightButtonText" to "确认注销", "allowClose" to user.mobile.isNotEmpty()))
        }
        "/user/close" -> {
            val user = user(req)
            if (user.mobile.isEmpty()) throw ApiError(1007, "游客账号无需注销")
            users.remove(user.userId)
            drafts.remove(user.userId)
            tokens.values.removeAll { it == user.userId }
            ok()
        }
        // VIP and purchase: nobody is ever VIP, no order is ever paid
        "/vip/state" -> ok(vipInfo(user(req)))
        "/vip/state/secret" -> encryptedReply(req, vipInfo(user(req)))
        "/trial/state" -> {
            user(req)
            ok(mapOf("expireTime" to 0L))
        }
        "/vip/goods/v2" -> ok(goods.filter { it.month == "1" || it.month == "6" }.map { goodsJson(it) })
        "/vip/goods/v3" -> ok(mapOf("validVip" to false, "showScheme" to 0, "buttonTip" to "",
            "goodsList" to goods.map { goodsJson(it) }))
        "/goods/order/preorder" -> {
            val user = user(req)
            val item = goods.firstOrNull { it.goodsId == req.str("goodsId") } ?: throw ApiError(2001, "商品不存在")
            val orderNo = "QZ${System.currentTimeMillis()}${nextId++}"
            orders[orderNo] = Order(orderNo, user.userId, item, req.long("amount").toInt().coerceAtLeast(1))
            ok(mapOf("orderNo" to orderNo))
        }
        "/goods/order" -> {
            val order = order(req, user(req))
            val channel = req.str("payChannel")
            if (channel.contains("qrcode") || channel.contains("native")) {
                // The bizpayurl is built from the order number, not from a code issued by WeChat
                // Pay, so scanning it starts no payment.
                ok(mapOf("price" to order.goods.price * order.amount, "url" to "weixin://wxpay/bizpayurl?pr=${order.orderNo}",
                    "tips" to "请打开微信扫一扫"))
            } else {
                // appId, mchId, prepayId, nonceStr and sign are made up here rather than returned
                // by WeChat Pay, so the WeChat SDK cannot complete a payment with them. The order
                // stays NOTPAY, as /goods/order/query always answers.
                ok(mapOf("appId" to "wx_stand_in", "mchId" to "1000000000", "prepayId" to "wx${order.orderNo}",
                    "nonceStr" to UUID.randomUUID().toString().replace("-", ""), "tradeType" to "APP",
                    "package" to "Sign=WXPay", "timestamp" to (System.currentTimeMillis() / 1000).toString(),
                    "sign" to "stand-in"))
            }
        }
        "/goods/order/query" -> {
            val user = user(req)
            val order = if (req.str("orderNo").isEmpty()) {
                orders.values.lastOrNull { it.userId == user.userId } ?: throw ApiError(2002, "订单不存在")
            } else order(req, user)
            ok(mapOf("orderNo" to order.orderNo, "goodsId" to order.goods.goodsId, "goodsName" to order.goods.name,
                "cost" to order.goods.price * order.amount, "status" to "NOTPAY", "success" to false))
        }
        // speech, reports, drafts
        "/config/voice" -> ok(mapOf("appId" to "stand-in-app", "appKey" to encrypt("stand-in-api-key"),
            "secretKey" to encrypt("stand-in-secret-key")))
        "/user/report" -> {
            user(req).recognizeMillis += req.long("duration")
            ok()
        }
        "/user/report/detail" -> {
            reportDetails += req.params + ("userId" to user(req).userId)
            ok()
        }
        "/draft/sync" -> syncDrafts(req, user(req))
        else -> when {
            req.path.startsWith("/files/") -> uploads[req.path.split('/').getOrElse(2) { "" }]
                ?.let { Reply(200, it.bytes, it.type) } ?: Reply(404, ByteArray(0))
            req.path.startsWith("/h5/") -> page(req.path.removePrefix("/h5/"))
            else -> Reply(404, json.toJson(mapOf("error" to mapOf("message" to "Not found: ${req.path}",
                "code" to 404))).toByteArray())
        }
    }

    private fun newUser(): User = User("u${nextId++}").also { users[it.userId] = it }

    /** The account of [phone]; a new phone takes over the current tourist account [current], if any. */
    private fun userByMobile(phone: String, current: User?): User =
        users.values.firstOrNull { it.mobile == phone }
            ?: (current?.takeIf { it.mobile.isEmpty() } ?: newUser()).also { it.mobile = phone }

    private fun login(user: User): Map<String, Any?> {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.userId
        return mapOf("token" to token, "user" to userJson(user))
    }

    private fun user(req: Req): User =
        tokens[req.header("qz-token")]?.let { users[it] } ?: throw ApiError(401, "登录已失效，请重新登录")

    private fun phone(req: Req): String =
        req.str("phone").takeIf { Regex("1\\d{10}").matches(it) } ?: throw ApiError(1002, "手机号格式不正确")

    private fun vipInfo(user: User) = mapOf("expireTime" to 0L, "trialVip" to false, "validVip" to false,
        "vipCount" to 0, "vipType" to 0, "androidVipType" to 0)

    private fun userJson(user: User) = mapOf("userId" to user.userId, "mobile" to user.mobile,
        "newVipVersion" to true, "vipInfo" to vipInfo(user))

    private fun goodsJson(g: Goods) = mapOf("goodsId" to g.goodsId, "name" to g.name, "month" to g.month,
        "price" to g.price, "originalPrice" to g.originalPrice, "currency" to "CNY", "trialDays" to 0,
        "promotionMessage" to "", "avgPriceTitle" to "¥%.1f/月".format(g.price / 100.0 / g.month.toInt()),
        "buttonHorizontal" to "立即开通 ¥${g.price / 100}", "newButtonTitle" to "立即开通", "isRenewVip" to false,
        "purchased" to false, "goodsVipType" to 1, "top_left" to "")

    private fun order(req: Req, user: User): Order =
        orders[req.str("orderNo")]?.takeIf { it.userId == user.userId } ?: throw ApiError(2002, "订单不存在")

    private fun session(req: Req): Reply {
        val sessionId = req.str("sessionId")
        if (sessionId.isEmpty()) {
            val id = "sess${nextId++}"
            sessions[id] = mutableMapOf("client" to req.header("qz-client"), "startTime" to req.long("startTime"),
                "coldBoot" to req.params["coldBoot"], "coldBootSessionId" to req.str("coldBootSessionId"))
            return ok(mapOf("sessionId" to id))
        }
        val record = sessions[sessionId] ?: throw ApiError(404, "会话不存在")
        record["endTime"] = req.long("endTime")
        return ok()
    }

    /** A nested value the client sent as JSON text (org.json writes a List as a string) is read as JSON. */
    private fun parsed(v: Any?): Any? = if (v is String && v.trimStart().run { startsWith("[") || startsWith("{") }) {
        json.fromJson(v)
    } else v

    private fun nextSeq(): Long = maxOf(System.currentTimeMillis(), lastSeq + 1).also { lastSeq = it }

    /**
     * Applies the client's changes (a newer server copy wins over an older upload), then answers
     * every change after the client's lastUploadTime, its own included: a new article (empty id)
     * comes back with its server id and its createTime.
     */
    private fun syncDrafts(req: Req, user: User): Reply {
        val mine = drafts.getOrPut(user.userId) { mutableMapOf() }
        (parsed(req.params["articleModifyDTOS"]) as? List<*>).orEmpty().forEach { item ->
            val change = parsed(item) as? Map<*, *> ?: return@forEach
            val article = parsed(change["article"]) as? Map<*, *> ?: return@forEach
            val type = (change["type"] as? Number)?.toInt() ?: 0
            val id = (article["id"] as? String).orEmpty()
            val uploadTime = (article["uploadTime"] as? Number)?.toLong() ?: 0L
            val existing = mine[id]
            if (type == DRAFT_DELETE) {
                existing?.apply { deleted = true; seq = nextSeq() }
            } else if (existing == null || existing.uploadTime <= uploadTime) {
                val newId = id.ifEmpty { "s${nextId++}" }
                mine[newId] = ServerDraft(newId, (article["text"] as? String).orEmpty(), uploadTime,
                    existing?.createTime ?: (article["createTime"] as? Number)?.toLong() ?: uploadTime,
                    article["course"] == true, false, nextSeq())
            }
        }
        val since = req.long("lastUploadTime")
        val changes = mine.values.filter { it.seq > since }.sortedBy { it.seq }.map {
            mapOf("type" to if (it.deleted) DRAFT_DELETE else 1, "article" to mapOf("id" to it.id, "text" to it.text,
                "uploadTime" to it.uploadTime, "createTime" to it.createTime, "course" to it.course))
        }
        return ok(mapOf("lastUploadTime" to maxOf(since, mine.values.maxOfOrNull { it.seq } ?: 0L),
            "articleModifyDTOS" to changes))
    }

    /** Stores the file of a multipart (or raw) body; returns where the server serves it back. */
    private fun upload(req: Req): Reply {
        val boundary = req.contentType.substringAfter("boundary=", "").trim('"')
        var name = req.str("fileName").ifEmpty { "file" }
        var type = "application/octet-stream"
        var bytes = req.body
        if (boundary.isNotEmpty()) {
            val text = String(req.body, Charsets.ISO_8859_1)
            val part = text.split("--$boundary").firstOrNull { it.contains("filename=\"") }
                ?: throw ApiError(3001, "没有文件")
            val head = part.substringBefore("\r\n\r\n")
            name = head.substringAfter("filename=\"").substringBefore('"').substringAfterLast('/').ifEmpty { name }
            type = Regex("(?i)content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1) ?: type
            bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        if (bytes.isEmpty()) throw ApiError(3001, "没有文件")
        val uuid = UUID.randomUUID().toString().replace("-", "")
        uploads[uuid] = Upload(name, type, bytes)
        val url = "$baseUrl/files/$uuid/$name"
        return ok(mapOf("fileUrl" to url, "url" to url, "uuid" to uuid))
    }

    private const val BRIDGE_JS = "<script>function bridge(cb){if(window.WebViewJavascriptBridge)return cb(" +
        "WebViewJavascriptBridge);if(window.WVJBCallbacks)return window.WVJBCallbacks.push(cb);" +
        "window.WVJBCallbacks=[cb];var f=document.createElement('iframe');f.style.display='none';" +
        "f.src='wvjbscheme://__BRIDGE_LOADED__';document.documentElement.appendChild(f);" +
        "setTimeout(function(){document.documentElement.removeChild(f)},0)}</script>"

    private fun captchaPage(captchaId: String) = html("安全验证", "<p>点击按钮完成验证</p>" +
        "<button id=\"verify\" onclick=\"verify()\">完成验证</button>$BRIDGE_JS<script>function verify(){" +
        "fetch('/captcha/verify',{method:'POST',headers:{'Content-Type':'application/json'}," +
        "body:JSON.stringify({captchaId:'$captchaId'})}).then(function(r){return r.json()}).then(function(r){" +
        "bridge(function(b){b.callHandler('verifyCaptcha',{ticket:r.data.ticket})})})}</script>")

    private fun page(name: String): Reply = when (name) {
        "user-agreement" -> html("用户协议", "<p>本页为用户协议。</p>")
        "privacy-policy" -> html("隐私政策", "<p>本页为隐私政策。</p>")
        "vip-agreement" -> html("会员服务协议", "<p>本页为会员服务协议。</p>")
        "invoice" -> html("开具发票", "<p>暂无可开票的订单。</p>")
        "assistant" -> html("提词助手", "<p>添加助手获取文案。</p>")
        "feedback" -> html("意见反馈", "<textarea id=\"content\"></textarea><input id=\"contact\">" +
            "<button id=\"photo\" onclick=\"photo()\">添加图片</button><button id=\"send\" onclick=\"send()\">提交</button>" +
            "$BRIDGE_JS<script>var images=[];function photo(){bridge(function(b){b.callHandler('choosePhoto',{}," +
            "function(r){if(typeof r==='string')r=JSON.parse(r);if(r.fileUrl)images.push(r.fileUrl)})})}" +
            "function send(){fetch('/base/feedback',{method:'POST',headers:{'Content-Type':'application/json'}," +
            "body:JSON.stringify({content:document.getElementById('content').value,contact:" +
            "document.getElementById('contact').value,images:images})})}</script>")
        else -> Reply(404, ByteArray(0))
    }
}
