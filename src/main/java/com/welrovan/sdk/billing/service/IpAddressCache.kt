/*
 * Keeps a domain-to-IP mapping. put writes each entry both to the backend-request shared
 * preferences and to an in-memory concurrent map, while get reads only the map.
 */
package com.welrovan.sdk.billing.service

import com.welrovan.sdk.billing.sharedpreferences.BackendRequestsSharedPreferences
import com.welrovan.sdk.core.logger.Logger
import java.util.concurrent.ConcurrentHashMap

internal object IpAddressCache {

    private val backendRequestsSharedPreferences: BackendRequestsSharedPreferences by lazy { createBackendRequestsSharedPreferences() }

    private val concurrentHashMap: ConcurrentHashMap<String, String> by lazy { createConcurrentHashMap() }

    fun put(domain: String?, ipAddress: String?) {
        if (!domain.isNullOrEmpty()) {
            backendRequestsSharedPreferences.setIpAddressesCache(domain, ipAddress)
            // A null IP removes the in-memory entry, because ConcurrentHashMap rejects null
            // values; the null is still passed on to the preferences.
            if (ipAddress != null) {
                concurrentHashMap[domain] = ipAddress
            } else {
                concurrentHashMap.remove(domain)
            }
            Logger.logDebug("Cached IP $ipAddress for domain $domain")
        }
    }

    fun get(domain: String?): String? {
        // Null or empty domains are never looked up and return null.
        if (!domain.isNullOrEmpty()) {
            val ip = concurrentHashMap[domain]
            if (ip != null) {
                Logger.logDebug("Retrieved cached IP $ip for domain $domain")
            }
            return ip
        }
        return null
    }
}
