package com.razorpay

/**
 * Holds a single app redirect callback URI until it is consumed or cleared.
 */
object AppRedirectBridge {

    private var callbackUri: String? = null

    @JvmStatic
    @Synchronized
    fun saveCallback(uri: String) {
        // Replaces any earlier URI that was never consumed.
        callbackUri = uri
    }

    /**
     * Returns and clears the stashed callback URI.
     */
    @JvmStatic
    @Synchronized
    fun consumeCallback(): String? {
        // Read and clear under one lock, so each saved URI is returned at most once.
        val uri = callbackUri
        callbackUri = null
        return uri
    }

    @JvmStatic
    @Synchronized
    fun clear() {
        callbackUri = null
    }
}
