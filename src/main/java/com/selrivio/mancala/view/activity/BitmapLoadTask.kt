/*
 * Downloads a bitmap from the URL on whichever thread runs the task and posts it to the LiveData;
 * a null download posts nothing.
 */
package com.selrivio.mancala.view.activity

import android.graphics.Bitmap

import com.selrivio.mancala.helpers.ImageLoader

class BitmapLoadTask(private val url: String, private val liveData: androidx.lifecycle.MutableLiveData<Bitmap>) : Runnable {
    override fun run() {
        val bitmap = ImageLoader.downloadBitmap(url)
        if (bitmap != null) {
            liveData.postValue(bitmap)
        }
    }
}
