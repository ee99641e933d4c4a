package com.elvovik.manage.agency.profile

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * MediaStore.Images.Media.getBitmap as the platform does it (decode what the content resolver
 * opens); Robolectric's own shadow hands back a blank 100x100 bitmap instead of the picked image.
 */
@Implements(MediaStore.Images.Media::class)
class PickedImages {
    companion object {
        @JvmStatic
        @Implementation
        fun getBitmap(cr: ContentResolver, url: Uri): Bitmap = cr.openInputStream(url)!!.use { BitmapFactory.decodeStream(it) }
    }
}
