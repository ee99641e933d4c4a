/*
 * Shows a swipeable fullscreen image pager built from a parcelable list passed in the intent,
 * opening at the page given by the "position" extra.
 */
package com.elvovik.manage.agency

import android.os.Bundle

import com.elvovik.manage.agency.adapter.FullscreenImageAdpater
import com.elvovik.manage.agency.model.File
import com.elvovik.manage.agency.model.NewFile

import kotlinx.android.synthetic.main.activity_slide_image.*

class ViewImageActivity : BaseActivity() {

    private lateinit var adapter: FullscreenImageAdpater
    // The list is typed as Any so one adapter can take either NewFile or File items, chosen by the
    // "isNewFile" extra.
    private var list = arrayListOf<Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_slide_image)

        val intent = intent
        // With no position extra, the pager opens on the first page.
        val position = intent.getIntExtra("position", 0)
        val isNewFile = intent.getBooleanExtra("isNewFile", false)
        if (isNewFile) {
            val fileList =
                intent.getParcelableArrayListExtra<NewFile>("list")
            fileList.forEach { list.add(it) }
        } else {
            val fileList =
                intent.getParcelableArrayListExtra<File>("list")
            fileList.forEach { list.add(it) }
        }

        adapter = FullscreenImageAdpater(this, list)
        view_pager.adapter = adapter
        view_pager.currentItem = position

    }
}
