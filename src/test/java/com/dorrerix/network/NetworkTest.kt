package com.dorrerix.network

import com.dorrerix.base.BaseValue
import com.dorrerix.network.request.ApiRequest
import com.dorrerix.network.request.RequestParams
import com.dorrerix.security.SecurityUtil
import com.dorrerix.server.BackendServer
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The network layer against the backend stand-in: a business error in the body becomes the
 * server's ServerException, a plain 500 is no business result, and a signed reply decrypts and
 * echoes the request id but never verifies.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    @Before
    fun setUp() {
        NetworkHost.BASE_HOST = BackendServer.start()
        BackendServer.reset()
        BaseValue.removeToken()
    }

    @Test
    fun businessErrorRaisesServerExceptionWithTheServersMessage() {
        // no token: the stand-in answers 200 with {"error":{"message","code":401}}
        val e = assertThrows(ServerException::class.java) {
            runBlocking { Network.get<Any>("/vip/state") }
        }
        assertEquals(401, e.errorCode)
        assertEquals("登录已失效，请重新登录", e.errorMessage)

        val body = ApiRequest(RequestParams("/vip/state")).createCall().execute().body()!!.string()
        assertTrue(ResponseHandler.isValidResult(JSONObject(body)))
        // a 500 whose body is not JSON carries no business result: the callers treat it as a
        // plain server error
        assertFalse("<html>500 Internal Server Error</html>".isJSONObject())
    }

    @Test
    fun signedReplyDecryptsButNeverVerifies() {
        val login = runBlocking { Network.post<Any>("/login/tourist") } as Map<*, *>
        BaseValue.saveToken(login["token"] as String)

        val request = ApiRequest(RequestParams("/vip/state/secret", emptyMap(), true, true))
        val reply = JSONObject(request.createCall().execute().body()!!.string())
        val decrypted = JSONObject(SecurityUtil.decryptString(reply.getString("data")))

        assertEquals(request.config.requestId, decrypted.getString("qzRequestId"))
        assertFalse(decrypted.getJSONObject("data").getBoolean("validVip"))
        assertFalse(SecurityUtil.verifySign(reply.getString("data"), reply.getString("sign")))
    }

    /** A 200 reply with [body], as the server sends it to the parsing callbacks. */
    private fun reply(body: String): Response = Response.Builder()
        .request(Request.Builder().url(NetworkHost.BASE_HOST).build()).protocol(Protocol.HTTP_1_1)
        .code(200).message("OK").body(ResponseBody.create(MediaType.get("application/json"), body)).build()

    private fun parse(body: String, callback: (CancellableContinuation<Any>) -> Callback): Any = runBlocking {
        suspendCancellableCoroutine<Any> { callback(it).onResponse(Network.client.newCall(reply(body).request()), reply(body)) }
    }

    @Test
    fun listCallbacksTakeStringElementsAsTheyAre() {
        val body = """{"data":["a",{"b":1}]}"""
        assertEquals(listOf("a", mapOf("b" to 1.0)), parse(body, ::ListCallback))
    }

    @Test
    fun postOnlyCallbackTakesAPlainStringData() {
        assertEquals("ok", parse("""{"data":"ok"}""", ::PostOnlyCallback))
    }
}
