/*
 * Keeps the latest bitmap for each orientation, one landscape slot and one portrait slot, reached
 * through a shared instance. Each save replaces that slot and stamps it with the current time. A
 * read returns null until that orientation has been saved.
 */
package com.ralrotor.app

import android.graphics.Bitmap

class LastFrameManager {
    private var lastFrameLandscape: LastFrameInfo? = null
    private var lastFramePortrait: LastFrameInfo? = null

    class LastFrameInfo(val frame: Bitmap, val timeStamp: Long)

    fun saveLastFrame(bitmap: Bitmap, isLandscape: Boolean) {
        val lastFrameInfo = LastFrameInfo(bitmap, System.currentTimeMillis())

        if (isLandscape) {
            lastFrameLandscape = lastFrameInfo
        } else {
            lastFramePortrait = lastFrameInfo
        }
    }

    fun getLastFrame(isLandscape: Boolean): Bitmap? {
        return if (isLandscape) {
            lastFrameLandscape?.frame
        } else {
            lastFramePortrait?.frame
        }
    }

    companion object {
        private var instance: LastFrameManager? = null

        /**
         * Creates the instance on the first call, and later calls return that same object.
         */
        fun getSharedInstance(): LastFrameManager {
            if (instance == null) {
                instance = LastFrameManager()
            }
            return instance!!
        }
    }
}
