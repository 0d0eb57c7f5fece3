/*
 * Resolves a host through DNS and stores the resulting address in IpAddressCache for later get
 * calls; a failed lookup is logged and leaves the cache unchanged.
 */
package com.welrovan.sdk.billing.service

import com.welrovan.sdk.core.logger.Logger
import java.net.InetAddress
import java.net.UnknownHostException

internal class IpAddressCacheManager {

    fun get(host: String): String? {
        return IpAddressCache.get(host)
    }

    fun cacheIp(originalHost: String?) {
        if (originalHost != null) {
            try {
                // Only the first address returned by getByName is kept, as a textual IP literal.
                val ipAddress = InetAddress.getByName(originalHost).hostAddress
                IpAddressCache.put(originalHost, ipAddress)
            } catch (e: UnknownHostException) {
                Logger.logError("Could not resolve IP for caching after successful request for $originalHost: ${e.message}", e)
            }
        }
    }

}
