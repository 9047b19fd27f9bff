/*
 * Checks BackendServer over real HTTP. Each test starts it, resets its state, sends JSON POSTs
 * through post and reads string fields from the replies with field. Server-side state is checked
 * directly through lookups such as lastSmsCode, userIdOf and draftTexts.
 */
package com.dorrerix.server

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL

/**
 * The backend stand-in's own rules: an SMS code login needs the captcha ticket and the code that
 * was sent, once; a draft sync keeps the newer copy and hands back every change since the cursor.
 */
class BackendServerTest {

    private lateinit var base: String

    @Before
    fun setUp() {
        base = BackendServer.start()
        BackendServer.reset()
    }

    @After
    fun tearDown() = BackendServer.stop()

    private fun post(path: String, body: String, token: String = ""): String {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("qz-token", token)
        connection.outputStream.use { it.write(body.toByteArray()) }
        // Reading inputStream throws for HTTP error statuses, so the asserted failures (codes 1006
        // and 1004, the wrong-code message) must come back in a normal reply body.
        return connection.inputStream.use { String(it.readBytes()) }
    }

    /**
     * Takes the first quoted string value of that key, so "token":"abc" gives abc. Numeric values
     * are not matched, and a missing key throws on the !!.
     */
    private fun field(json: String, name: String) = Regex("\"$name\":\"([^\"]*)\"").find(json)!!.groupValues[1]

    @Test
    fun smsLoginNeedsTicketAndTheSentCodeOnce() {
        val phone = "13800138000"
        // A ticket that no captcha issued is refused with code 1006, before any captcha exists for
        // this phone.
        assertTrue(post("/login/sms/code", """{"phone":"$phone","ticket":"forged"}""").contains("\"code\":1006"))
        val captchaId = field(post("/captcha/init", """{"scene":"sms_code","phone":"$phone"}"""), "captchaId")
        val ticket = field(post("/captcha/verify", """{"captchaId":"$captchaId"}"""), "ticket")
        post("/login/sms/code", """{"phone":"$phone","ticket":"$ticket"}""")
        val code = BackendServer.lastSmsCode(phone)!!
        // Any six digits other than the sent code, so the wrong attempt cannot match by chance.
        val wrong = if (code == "111111") "222222" else "111111"

        assertTrue(post("/login/phone", """{"phone":"$phone","captcha":"$wrong","type":1}""").contains("验证码错误"))
        val login = post("/login/phone", """{"phone":"$phone","captcha":"$code","type":1}""")
        assertEquals(phone, field(login, "mobile"))
        // Reusing the code that was just accepted fails with 1004, so a code logs in only once.
        assertTrue(post("/login/phone", """{"phone":"$phone","captcha":"$code","type":1}""").contains("\"code\":1004"))
    }

    @Test
    fun draftSyncKeepsTheNewerCopy() {
        val token = field(post("/login/tourist", "{}"), "token")
        val userId = BackendServer.userIdOf(token)!!
        val id = BackendServer.putDraft(userId, "from the server", createTime = 100)
        // An older edit of that draft loses; a new draft gets a server id
        val reply = post("/draft/sync", """{"lastUploadTime":0,"articleModifyDTOS":[
            {"type":1,"article":{"id":"$id","text":"stale","uploadTime":50,"createTime":100,"course":false}},
            {"type":1,"article":{"id":"","text":"new here","uploadTime":200,"createTime":200,"course":false}}]}""", token)
        // The stale edit (uploadTime 50) left the server's text unchanged, while the draft sent
        // with an empty id was added after it.
        assertEquals(listOf("from the server", "new here"), BackendServer.draftTexts(userId))
        assertTrue(reply.contains("\"text\":\"new here\""))

        // The cursor is a number, which field cannot read since it matches quoted values only.
        val cursor = Regex("\"lastUploadTime\":(\\d+)").find(reply)!!.groupValues[1]
        // A delete with uploadTime 300, newer than the stored copy, removes the draft, leaving
        // only the one added above.
        post("/draft/sync", """{"lastUploadTime":$cursor,"articleModifyDTOS":[
            {"type":${BackendServer.DRAFT_DELETE},"article":{"id":"$id","text":"","uploadTime":300,"createTime":100,"course":false}}]}""", token)
        assertEquals(listOf("new here"), BackendServer.draftTexts(userId))
    }
}
