/*
 * Runs a block on an HttpURLConnection and disconnects it afterwards, even if the block throws.
 */
package com.linkedin.audiencenetwork.networking.internal

import java.net.HttpURLConnection

internal object HttpURLConnectionExtensions {
    inline fun HttpURLConnection.use(block: (HttpURLConnection) -> Unit) {
        try {
            block(this)
        } finally {
            this.disconnect()
        }
    }
}
