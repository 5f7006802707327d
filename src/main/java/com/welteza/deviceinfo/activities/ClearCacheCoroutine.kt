/*
 * Clears Glide's disk image cache for a weakly held context, so a context that has already been
 * collected makes the call do nothing. Failures are logged or printed, never thrown to the caller.
 */
package com.welteza.deviceinfo.activities

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

suspend fun clearCacheCoroutine(contextReference: WeakReference<Context>) {
    try {
        val context = contextReference.get()
        if (context != null) {
            try {
                // Glide only allows a disk cache clear off the main thread, so this function has
                // to run on a background dispatcher.
                Glide.get(context).clearDiskCache()
            } catch (e: Exception) {
                Log.d("Exception Handled", "Exception Handled")
            }
        }
        withContext(Dispatchers.Main) {
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
