/*
 * Registers a miniThumb option on the generated request API that fits each image, keeping its
 * aspect ratio, inside a square of MINI_THUMB_SIZE pixels.
 */
package com.elvovik.manage.agency.glide

import com.bumptech.glide.annotation.GlideExtension
import com.bumptech.glide.annotation.GlideOption
import com.bumptech.glide.request.RequestOptions

@GlideExtension
class MyGlideExtension {
    private val MINI_THUMB_SIZE = 100

    private fun MyAppExtension() {
    }

    // Fits the image into a mini thumb of MINI_THUMB_SIZE px.
    @GlideOption
    fun miniThumb(options: RequestOptions) {
        options.fitCenter().override(MINI_THUMB_SIZE)
    }
}
