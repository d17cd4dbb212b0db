/*
 * Downloads images over HTTP, caches them as compressed files in the app's private files
 * directory, and decodes them back, by default cropped into a bordered circle. Each cached file is
 * named "images_" plus the URL with all slashes removed, and loadFromDisk, saveToDisk and
 * isCachedOnDisk each derive that same name. downloadBitmap tries the cache first; on a miss it
 * fetches, decodes and saves, then always reloads from disk. Callers therefore receive the
 * disk-decoded, circular version. Failures are logged through CrashLogger and surface as a null
 * bitmap rather than an exception.
 */
package com.selrivio.mancala.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.selrivio.mancala.SelriVioApplication
import com.selrivio.mancala.R
import com.selrivio.mancala.util.CrashLogger
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.min

object ImageLoader {
    /**
     * Used for the connect, read and write timeouts, 60 seconds each.
     */
    private const val TIMEOUT_MS = 60000

    /**
     * Returns null for a null URL, a missing cache file, a failed decode, or an OutOfMemoryError
     * during decoding.
     */
    fun loadFromDisk(url: String?, setCircular: Boolean = true): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            if (url == null) {
                return null
            }

            val filename = url.replace("/", "")
            val context = SelriVioApplication.instance
            val options = BitmapFactory.Options()

            options.inDither = false
            options.inPurgeable = true
            options.inInputShareable = true
            options.inMutable = true

            var inputStream: FileInputStream? = null

            try {
                // A missing file is logged and leaves inputStream null, which skips decoding
                // below.
                inputStream = context.openFileInput("images_$filename")
            } catch (e: FileNotFoundException) {
                CrashLogger.logException(ImageLoader::class.java.simpleName, e)
            }

            try {
                if (inputStream != null) {
                    val fd = inputStream.fd
                    // Decoding reads through the descriptor of the open stream. The stream is
                    // closed in the finally block whether or not decoding succeeds.
                    bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options)
                    if (setCircular && bitmap != null) {
                        bitmap = makeCircular(bitmap)
                    }
                }
            } catch (e: IOException) {
                CrashLogger.logException(ImageLoader::class.java.simpleName, e)
            } finally {
                try {
                    inputStream?.close()
                } catch (e: IOException) {
                    CrashLogger.logException(ImageLoader::class.java.simpleName, e)
                }
            }
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it is caught separately and
            // wrapped for the logger.
            CrashLogger.logException(ImageLoader::class.java.simpleName, Exception(e))
        }

        return bitmap
    }

    /**
     * The output is larger than the input by the border on every side. A filled circle is drawn
     * first. SRC_IN then keeps bitmap pixels only where the circle has coverage, and a stroked
     * red_dark ring is drawn over the edge. For a 200x100 input the radius is 50, centred at (100
     * + border, 50 + border), so the wider image is cropped to its middle.
     */
    private fun makeCircular(bitmap: Bitmap): Bitmap {
        val borderSizePx = SelriVioApplication.instance.resources.getDimension(R.dimen.border_1)
        val maxWidth = bitmap.width
        val maxHeight = bitmap.height
        val radius = min(maxHeight / 2, maxWidth / 2)
        val output: Bitmap = Bitmap.createBitmap(bitmap.width + (2 * borderSizePx).toInt(),
            bitmap.height + (2 * borderSizePx).toInt(), Bitmap.Config.ARGB_4444)
        val paint = Paint()
        paint.isAntiAlias = true

        val canvas = Canvas(output)
        canvas.drawARGB(0, 0, 0, 0) // Clear the canvas to transparent

        // Draw circle on canvas first then draw bitmap on canvas so that its starts from there itself
        paint.style = Paint.Style.FILL
        canvas.drawCircle(bitmap.width / 2f + borderSizePx, bitmap.height / 2f + borderSizePx, radius.toFloat(), paint)

        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, borderSizePx, borderSizePx, paint)
        // The transfer mode is cleared before the ring is drawn, so the ring is painted normally
        // rather than composited with SRC_IN.
        paint.xfermode = null
        paint.style = Paint.Style.STROKE
        paint.color = SelriVioApplication.instance.resources.getColor(R.color.red_dark)
        paint.strokeWidth = SelriVioApplication.instance.resources.getDimension(R.dimen.border_05)
        canvas.drawCircle(bitmap.width / 2f + borderSizePx, bitmap.height / 2f + borderSizePx, radius.toFloat(), paint)

        return output
    }

    /**
     * Each download builds a new client with all three timeouts set to TIMEOUT_MS.
     */
    private fun buildHttpClient(): OkHttpClient {
        val client = OkHttpClient()
        client.setConnectTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
        client.setReadTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
        client.setWriteTimeout(TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)

        return client
    }

    /**
     * Saves the bitmap as decoded, before any circular crop. A null URL or null bitmap writes
     * nothing, and write errors are only printed.
     */
    private fun saveToDisk(bmp: Bitmap?, url: String?) {
        if (url == null) {
            return
        }

        val context = SelriVioApplication.instance
        val filename = if (url.contains("/")) url.replace("/", "") else url

        try {
            if (context.filesDir != null && bmp != null) {
                val fos = context.openFileOutput("images_$filename", Context.MODE_PRIVATE)
                // The format comes from the text after the last dot. With no dot, lastIndexOf
                // gives -1, the whole name is compared, and JPEG is chosen.
                val fileExtensionStartPosition = ("images_$filename").lastIndexOf(".") + 1
                val imageFormatExtension = ("images_$filename").substring(fileExtensionStartPosition)

                if (imageFormatExtension.equals("png", ignoreCase = true)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 70, fos)
                } else {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos)
                }
                fos.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Closing the body releases the response. Errors while closing are logged, not thrown.
     */
    private fun closeResponse(response: Response?) {
        if (response != null) {
            try {
                response.body().close()
            } catch (e: Exception) {
                CrashLogger.logException(ImageLoader::class.java.simpleName, e)
            }
        }
    }

    /**
     * Blocking call that performs network I/O on the calling thread.
     */
    fun downloadBitmap(url: String): Bitmap? {
        val bitmap = loadFromDisk(url)
        if (bitmap != null) {
            return bitmap
        } else {
            var response: Response? = null // HTTP response
            try {
                val requestBuilder = Request.Builder()
                requestBuilder.url(url)

                val request = requestBuilder.build()
                val call = buildHttpClient().newCall(request)
                response = call.execute()
                // A null response is treated like a 404, so only a 200 response is decoded and
                // cached.
                val code = response?.code() ?: 404
                if (code == 200) {
                    val options = BitmapFactory.Options()

                    options.inDither = false
                    options.inPurgeable = true
                    options.inInputShareable = true
                    options.inMutable = true

                    val decodedBitmap = BitmapFactory.decodeStream(response!!.body().byteStream(), null, options)
                    saveToDisk(decodedBitmap, url)
                }
            } catch (e: Exception) {
                CrashLogger.logException(ImageLoader::class.java.simpleName, e)
            } finally {
                closeResponse(response)
            }
        }
        // Reading back from disk gives a downloaded image the same decode options and circular
        // crop as a cache hit. If the download or save failed, this returns null.
        return loadFromDisk(url)
    }

    /**
     * Any exception while querying connectivity is logged and reported as a connection being
     * available.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        return try {
            val connMgr = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connMgr.activeNetworkInfo
            networkInfo != null && networkInfo.state == NetworkInfo.State.CONNECTED
        } catch (e: Exception) {
            CrashLogger.logException(ImageLoader::class.java.simpleName, e)
            true
        }
    }

    /**
     * Checks only that a file with the derived name exists, not that it decodes.
     */
    fun isCachedOnDisk(url: String?): Boolean {
        if (url == null) {
            return false
        }

        return try {
            val filesDir = SelriVioApplication.instance.filesDir
            val folder = filesDir.path

            val filename = if (url.contains("/")) url.replace("/", "") else url

            val file = File(folder, "images_$filename")
            file.exists()
        } catch (ex: Exception) {
            CrashLogger.logException(ImageLoader::class.java.simpleName, ex)
            false
        }
    }
}
