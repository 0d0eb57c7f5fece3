package com.welrovan.sdk.billing.service.usecases

import com.welrovan.sdk.billing.usecases.UseCase
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

internal object GetCommonNameFromCertificate : UseCase() {

    private const val COMMON_NAME_PREFIX = "CN="

    /**
     * Extracts the Common Name (CN) from the Subject of an X.509 certificate.
     *
     * The Common Name is a key identifier commonly used to represent the domain name, organization,
     * or individual entity to which the certificate was issued. It appears in the certificate's
     * Distinguished Name (DN) under the `CN=` attribute.
     *
     * This method parses the subject principal of the certificate using the RFC 2253 format and searches for the
     * substring starting with "CN=", and returns the value that follows it, up to the next comma
     * (if present), or the end of the subject string.
     *
     * ### Example:
     * ```
     * Subject: CN=example.com, O=Example Corp, C=US
     * -> Result: "example.com"
     * ```
     *
     * @param cert The X.509 certificate from which to extract the common name.
     * @return The value of the Common Name (CN), or `null` if not found.
     */
    operator fun invoke(cert: X509Certificate): String? {
        // RFC 2253 output has no space after commas, so "CN=example.com,O=Example Corp" is parsed
        // here rather than the spaced form in the KDoc.
        val dn = cert.subjectX500Principal.getName(X500Principal.RFC2253)
        // The first "CN=" occurrence is used. The subject is not parsed attribute by attribute.
        val cnIndex = dn.indexOf(COMMON_NAME_PREFIX)
        if (cnIndex != -1) {
            // With no following comma the CN runs to the end of the string. For
            // "CN=example.com,O=Example Corp": cnIndex 0, commaIndex 14, so the result is
            // substring(3, 14) = "example.com".
            val commaIndex = dn.indexOf(",", cnIndex).let { if (it == -1) dn.length else it }
            return dn.substring(cnIndex + COMMON_NAME_PREFIX.length, commaIndex)
        }
        return null
    }
}
