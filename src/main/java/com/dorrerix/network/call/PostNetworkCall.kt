/*
 * Builds a POST request whose body is a JSON object holding every non-null parameter, sent to
 * realUrl through Network.client.
 */
package com.dorrerix.network.call

import com.dorrerix.network.Network

import okhttp3.Call
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

class PostNetworkCall(url: String, params: Map<String, Any?> = emptyMap()) :
    NetworkCall(url, params) {
    override fun createCall(): Call {
        val json = JSONObject()
        params.forEach { (name, value) ->
            if (value != null) {
                json.put(name, value)
            }
        }

        // The body is the whole object serialized once, after all parameters are added.
        val body = RequestBody.create(MediaType.parse("application/json"), json.toString())
        val request = Request.Builder()
            .url(realUrl)
            .post(body)
            .build()
        return Network.client.newCall(request)
    }
}
