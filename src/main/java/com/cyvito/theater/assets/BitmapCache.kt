package com.cyvito.theater.assets

import android.graphics.Bitmap
import android.util.LruCache

/** Pamięć podręczna bitmap (LRU) mierzona w bajtach: 1/8 pamięci procesu. */
class BitmapCache(maxBytes: Int = (Runtime.getRuntime().maxMemory() / 8).toInt()) :
    LruCache<String, Bitmap>(maxBytes) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}
