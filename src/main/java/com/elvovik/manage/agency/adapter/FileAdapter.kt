/*
 * Shows a list of File records in a RecyclerView as two kinds of rows: documents, whose
 * m_FILE_TYPE is "D", and photos for every other type. getItemViewType maps each record to 0 or 1,
 * and onCreateViewHolder inflates the matching layout for that number. onBindViewHolder then casts
 * the holder back by the same number, so these three methods must stay in step. Tapping a document
 * opens it through FileHelper, and tapping a photo opens ViewImageActivity with the whole list.
 * Confirming a delete hands the record's group id and TID to the presenter.
 */
package com.elvovik.manage.agency.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.ViewImageActivity
import com.elvovik.manage.agency.backend.FileHelper
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.interfaces.FilePresenter
import com.elvovik.manage.agency.model.File

import java.io.Serializable
import java.util.ArrayList

/**
 * context must be an Activity, because a photo tap casts it to Activity before calling
 * startActivity.
 */
class FileAdapter(var list: ArrayList<File>, val context: Context, val presenter: FilePresenter): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view){
        var photo = view.findViewById(R.id.photo) as ImageView
    }

    class DocumentViewHolder(view: View) : RecyclerView.ViewHolder(view){
        var name = view.findViewById(R.id.file_name) as TextView
        var date = view.findViewById(R.id.date) as TextView
        var delete = view.findViewById(R.id.delete_btn) as ImageView
        var view = view.findViewById(R.id.container) as ConstraintLayout
        var fileIcon = view.findViewById(R.id.file_icon) as ImageView
    }

    // 0 for documents, 1 for photos
    override fun getItemViewType(position: Int): Int {
        // Only the exact string "D" gives 0; any other value, such as "d", is treated as a photo.
        when(list[position].m_FILE_TYPE){
            "D" -> return 0
            else -> return 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType){
            0 -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.file_list_item, parent, false)
                DocumentViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.photo_list_item, parent, false)
                PhotoViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val file = list[position]

        when(holder.itemViewType){
            0 -> {
                (holder as DocumentViewHolder).apply {
                    // Uses the description when it is non-empty, otherwise the text after the last
                    // '/': "docs/report.pdf" gives "report.pdf", and a path without '/' is kept
                    // whole because lastIndexOf returns -1.
                    name.text = if (file.M_FILE_DESC!="") file.M_FILE_DESC else file.m_FILE_LOCATION.substring(file.m_FILE_LOCATION.lastIndexOf('/') + 1)
                    // Shows only the first 16 characters of M_SEND_TIME, which must therefore be
                    // at least 16 characters long.
                    date.text = file.M_SEND_TIME.substring(0, 16)
                    delete.setOnClickListener {
                        MaterialStyledDialog.Builder(context).setTitle(context.resources.getString(R.string.delete) + " - " + file.M_FILE_DESC)
                                .setHeaderColor(R.color.colorDarkBlue)
                                .setIcon(R.drawable.alert)
                                .setPositiveText(context.resources.getString(R.string.confirm))
                                .setNegativeText(context.resources.getString(R.string.cancel))
                                .withDialogAnimation(true)
                                .withDivider(true)
                                .withDarkerOverlay(true)
                                .onPositive {
                                    // Sends empty lists, type "D" and the action "delete", so the
                                    // record is identified only by group id and TID; nothing is
                                    // removed from list here.
                                    _, _ ->
                                    presenter.uploadFileToServer(ArrayList(), ArrayList(), "D", file.m_GROUP_ID, file.TID, "delete")
                                }
                                .show()
                    }
                    view.setOnClickListener {
                        FileHelper.openFile(context, file.m_FILE_LOCATION, "")
                    }
                    // Takes the text after the last '.' as the extension, so "a/report.pdf" gives
                    // "pdf". Matching is case-sensitive, so "PDF" gets the generic icon, and a
                    // path with no '.' yields the whole path.
                    when(file.m_FILE_LOCATION.substring(file.m_FILE_LOCATION.lastIndexOf(".") + 1, file.m_FILE_LOCATION.length)){
                        "pdf" -> fileIcon.setImageResource(R.drawable.pdf)
                        "zip" -> fileIcon.setImageResource(R.drawable.zip)
                        else -> fileIcon.setImageResource(R.drawable.other)
                    }
                }
            }
            else -> {
                (holder as PhotoViewHolder).apply {
                    // Loads the image only when a location is set. DATA caches the original
                    // fetched data on disk, and the colour placeholder shows until the
                    // centre-cropped bitmap arrives.
                    if (file.m_FILE_LOCATION!="") GlideApp.with(context).asBitmap().load(file.m_FILE_LOCATION).diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop()
                            .placeholder(R.color.colorCancel).into(object : BitmapImageViewTarget(photo) {
                                override fun setResource(resource: Bitmap?) {
                                    photo.setImageBitmap(resource)
                                    super.setResource(resource)
                                }
                            })
                    // Passes the bound position and the entire list so the viewer can start on
                    // this photo; the list goes in as a Serializable extra, so its File items must
                    // be serializable too.
                    photo.setOnClickListener {
                        val intent = Intent(context, ViewImageActivity::class.java)
                        intent.putExtra("position", position)
                        intent.putExtra("list", list as Serializable)
                        (context as Activity).startActivity(intent)
                    }
                    // Returning true marks the long press as handled, so no plain click fires
                    // after it.
                    photo.setOnLongClickListener {
                        MaterialStyledDialog.Builder(context).setTitle(context.resources.getString(R.string.delete) + " - " + file.M_FILE_DESC)
                                .setHeaderColor(R.color.colorDarkBlue)
                                .setIcon(R.drawable.alert)
                                .setPositiveText(context.resources.getString(R.string.confirm))
                                .setNegativeText(context.resources.getString(R.string.cancel))
                                .withDialogAnimation(true)
                                .withDivider(true)
                                .withDarkerOverlay(true)
                                .onPositive {
                                    // Sends the same delete request as for documents, but with
                                    // type "P".
                                    _, _ ->
                                    presenter.uploadFileToServer(ArrayList(), ArrayList(), "P", file.m_GROUP_ID, file.TID, "delete")
                                }
                                .show()
                        true
                    }
                }
            }
        }

    }

    override fun getItemCount(): Int {
        return list.size
    }

}
