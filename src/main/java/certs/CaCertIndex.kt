/*
 * Indexes CA certificates by subject name and finds the one that signed a given certificate.
 * Candidates whose subject equals the certificate's issuer are tried in insertion order, and the
 * first whose public key verifies the signature is returned. Equality and hashing follow the index
 * contents.
 */
package certs

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

class CaCertIndex(vararg caCerts: X509Certificate) : TrustRootLookup {
    val certsBySubject: LinkedHashMap<X500Principal, LinkedHashSet<X509Certificate>>

    init {
        val m = LinkedHashMap<X500Principal, LinkedHashSet<X509Certificate>>()
        for (cert in caCerts) {
            m.getOrPut(cert.subjectX500Principal) { LinkedHashSet() }.add(cert)
        }
        certsBySubject = m
    }

    override fun findByIssuerAndSignature(cert: X509Certificate): X509Certificate? {
        val issuer = cert.issuerX500Principal
        val candidates = certsBySubject[issuer] ?: return null
        // Any verify failure, such as a bad signature or an unsupported key, counts as no match
        // and moves on to the next candidate.
        return candidates.firstOrNull { ca ->
            try {
                cert.verify(ca.publicKey)
                true
            } catch (_: Exception) {
                false
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        return other === this || (other is CaCertIndex && other.certsBySubject == certsBySubject)
    }

    override fun hashCode(): Int = certsBySubject.hashCode()
}
