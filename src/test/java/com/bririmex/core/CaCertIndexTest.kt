/*
 * Checks CaCertIndex lookup and equality. findByIssuerAndSignature returns the first CA, in
 * constructor order, whose name matches the leaf's issuer and whose key verifies the leaf's
 * signature; with no such CA, or an empty index, it returns null. Equality and hashCode depend on
 * the set of certificates, not on their order.
 */
package com.bririmex.core

import certs.CaCertIndex
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CaCertIndexTest {
    /**
     * Builds a self-signed CA. Passing key reuses that certificate's key pair, so the new CA can
     * verify what the other one signed.
     */
    private fun ca(name: String, serial: Long = 1, key: HeldCertificate? = null) = HeldCertificate.Builder()
        .commonName(name).serialNumber(serial).certificateAuthority(0)
        .apply { if (key != null) keyPair(key.keyPair) }.build()

    private val root = ca("Root")
    /**
     * Signed by root, so its issuer is "Root".
     */
    private val leaf = HeldCertificate.Builder().commonName("leaf").signedBy(root).build().certificate

    @Test
    fun findsTheFirstCaWhoseNameAndKeyMatch() {
        val otherKey = ca("Root").certificate // right name, another key
        val sameKey = ca("Root", 2, root).certificate // right name and key, another serial
        // Both later CAs match, so the earlier of root and sameKey wins in each case.
        assertSame(root.certificate, CaCertIndex(otherKey, root.certificate, sameKey).findByIssuerAndSignature(leaf))
        assertSame(sameKey, CaCertIndex(otherKey, sameKey, root.certificate).findByIssuerAndSignature(leaf))
    }

    @Test
    fun noMatchIsNullAndOrderDoesNotChangeEquality() {
        val otherKey = ca("Root").certificate
        val other = ca("Other").certificate
        assertNull(CaCertIndex(otherKey, other).findByIssuerAndSignature(leaf))
        assertNull(CaCertIndex().findByIssuerAndSignature(leaf))

        val index = CaCertIndex(root.certificate, other, otherKey)
        val reordered = CaCertIndex(otherKey, other, root.certificate)
        assertEquals(index, reordered)
        assertEquals(index.hashCode(), reordered.hashCode())
        assertNotEquals(index, CaCertIndex(root.certificate, other))
    }
}
