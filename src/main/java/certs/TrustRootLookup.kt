/*
 * Declares a single lookup: given a certificate, return the trusted CA that issued it, or null
 * when there is none.
 */
package certs

import java.security.cert.X509Certificate

/**
 * Finds the trusted CA that issued a certificate.
 */
interface TrustRootLookup {
    fun findByIssuerAndSignature(cert: X509Certificate): X509Certificate?
}
