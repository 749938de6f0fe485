/*
 * Declares storage for one RemoteCredential that can be read back, replaced or removed. The
 * @Throws lists make keystore, cipher, certificate, I/O and JSON failures checked exceptions for
 * Java callers, so implementations may raise any of them from read and write.
 */
package com.bravatro.delivery.data.remote

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException

interface RemoteTokenStore {
    /**
     * Read and write declare the same exception types, so one catch set covers both calls.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    /**
     * The credential is nullable, so callers must handle an absent value as well as thrown
     * failures.
     */
    fun read(): RemoteCredential?

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class
    )
    fun write(credential: RemoteCredential)

    /**
     * Unlike read and write, clear declares no checked exceptions.
     */
    fun clear()
}
