/*
 * Serves one small PNG from a local HTTP server and points the more_games remote config entry at
 * it. It checks that the prefetcher downloads the image once into the disk cache and that later
 * fetches are served from disk. It also checks that a failed download is neither returned nor
 * cached.
 */
package com.selrivio.mancala.helpers

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.selrivio.mancala.remoteconfig.RemoteConfigHelper
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ImageLoaderTest {

    @Test
    fun moreGamesImagesAreFetchedOnceAndCachedOnDisk() {
        // A blank 40 by 20 PNG, only so there are real image bytes to decode.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        var hits = 0
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // hits counts every request that reaches the image.
        server.createContext("/icon.png") { exchange ->
            hits++
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val url = "$base/icon.png"
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf<String, Any>(
                "more_games" to """{"1":{"id":1,"packageName":"com.example.game","url":"$url"}}"""))
            assertFalse(ImageLoader.isCachedOnDisk(url))

            RemoteConfigHelper.MoreGamesPrefetcher.run()
            assertTrue(ImageLoader.isCachedOnDisk(url))
            assertNotNull(ImageLoader.loadFromDisk(url))
            // The second prefetch and the direct download both use the disk copy, so the server
            // sees only the first request.
            RemoteConfigHelper.MoreGamesPrefetcher.run()
            assertNotNull(ImageLoader.downloadBitmap(url))
            assertEquals(1, hits)

            // A 404 is neither decoded nor cached.
            assertNull(ImageLoader.downloadBitmap("$base/missing.png"))
            assertFalse(ImageLoader.isCachedOnDisk("$base/missing.png"))
        } finally {
            // stop(0) closes the server at once without waiting for open exchanges.
            server.stop(0)
        }
    }
}
