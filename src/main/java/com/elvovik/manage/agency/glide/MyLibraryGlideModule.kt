/*
 * Registered with the annotation processor as a library module, adding no configuration.
 */
package com.elvovik.manage.agency.glide

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.LibraryGlideModule

@GlideModule
class MyLibraryGlideModule : LibraryGlideModule()
