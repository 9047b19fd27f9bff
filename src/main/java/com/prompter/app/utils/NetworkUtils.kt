/*
 * Finds the phone's LAN IPv4 address that a remote controller uses to connect. It reads the Wi-Fi
 * connection info, or scans the network interfaces when there is no Wi-Fi client link. It also
 * tells whether the active network is Wi-Fi.
 */
package com.prompter.app.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.dorrerix.teleprompter.base.TeleApplication
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * 局域网地址：遥控端通过它连上手机
 */
object NetworkUtils {

    private val context: Context get() = TeleApplication.instance

    /** 当前网络是 Wi-Fi */
    fun isWiFiActive(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as not Wi-Fi.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /** 已连 Wi-Fi 的 IPv4 地址，如 192.168.1.5 */
    @Suppress("DEPRECATION")
    fun getIPFromWiFiInfo(): String {
        val manager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ip = manager.connectionInfo.ipAddress
        // ipAddress is packed low byte first, so the int 0x0501A8C0 gives 192.168.1.5.
        return "${ip and 0xFF}.${ip shr 8 and 0xFF}.${ip shr 16 and 0xFF}.${ip shr 24 and 0xFF}"
    }

    /** 没有连 Wi-Fi 时（如开了热点）网卡上的局域网 IPv4 地址 */
    val wiFiIP: String
        get() = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
            ?.hostAddress ?: "127.0.0.1"
}
