/*
 * Configures the app-wide Glide instance: memory cache and bitmap pool sizes come from a
 * screen-based calculator, and decoded images persist in a disk cache in the app's internal cache
 * directory, capped at 50 * 1024 * 1024 bytes.
 */
package com.elvovik.manage.agency.glide

import android.content.Context

import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MyAppGlideModule : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // Apply options to the builder here.
        val calculator = MemorySizeCalculator.Builder(context)
                .setMemoryCacheScreens(1f)
                .setBitmapPoolScreens(2f)
                .build()
        val memoryCacheSize = calculator.getMemoryCacheSize().toLong()
        builder.setMemoryCache(LruResourceCache(memoryCacheSize))
        builder.setBitmapPool(LruBitmapPool(calculator.getBitmapPoolSize().toLong()))
        builder.setDiskCache(InternalCacheDiskCacheFactory(context, 50 * 1024 * 1024))
    }
}
