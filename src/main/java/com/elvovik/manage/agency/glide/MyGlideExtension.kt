/*
 * Registers a miniThumb option on the generated request API that fits each image, keeping its
 * aspect ratio, inside a square of MINI_THUMB_SIZE pixels.
 */
package com.elvovik.manage.agency.glide

import com.bumptech.glide.annotation.GlideExtension
import com.bumptech.glide.annotation.GlideOption
import com.bumptech.glide.request.BaseRequestOptions

@GlideExtension
class MyGlideExtension private constructor() {
    companion object {
    private const val MINI_THUMB_SIZE = 100

    // Fits the image into a mini thumb of MINI_THUMB_SIZE px.
    @GlideOption
    @JvmStatic
    fun miniThumb(options: BaseRequestOptions<*>): BaseRequestOptions<*> {
        return options.fitCenter().override(MINI_THUMB_SIZE)
    }
    }
}
