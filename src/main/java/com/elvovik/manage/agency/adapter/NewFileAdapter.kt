/*
 * Shows NewFile records as rows with a description, a creation day, an icon for their category,
 * and edit and delete buttons that only admin users see. onBindViewHolder and getItemCount read
 * listFiltered, which getFilter replaces with the files of one category and which also decides
 * whether the empty view shows. What a tap does depends on the category: "P" opens
 * ViewImageActivity over every image file, "F" pushes a nested NewFileFragment for that folder,
 * and "D" hands the URL to FileHelper.openFile. Edit and delete taps go back to the owning
 * NewFileFragment; before an edit, its static selectedGroupList is rebuilt.
 */
package com.elvovik.manage.agency.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.ViewImageActivity
import com.elvovik.manage.agency.backend.FileHelper
import com.elvovik.manage.agency.fragment.NewFileFragment
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.model.NewFile
import com.elvovik.manage.agency.model.User

import java.io.Serializable
import java.text.SimpleDateFormat

class NewFileAdapter(var list: ArrayList<NewFile>, val context: Context, val empty: ConstraintLayout, val fragment: NewFileFragment) : RecyclerView.Adapter<NewFileAdapter.ViewHolder>(), Filterable {

    /**
     * Starts as the same list object as list, so until a filter has run, both names refer to one
     * collection.
     */
    var listFiltered: ArrayList<NewFile> = list

    /**
     * Declares the delete and edit handlers; the row buttons call these same method names on
     * fragment.
     */
    interface callback {
        fun handleDeleteClick(folder: NewFile)

        fun handleEditClick(folder: NewFile)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView
        var date: TextView
        var delete: ImageView
        var edit: ImageView
        var view: ConstraintLayout
        var fileIcon: ImageView

        init {
            name = itemView.findViewById(R.id.file_name) as TextView
            date = itemView.findViewById(R.id.date) as TextView
            delete = itemView.findViewById(R.id.delete_btn) as ImageView
            edit = itemView.findViewById(R.id.edit_btn) as ImageView
            view = itemView.findViewById(R.id.container) as ConstraintLayout
            fileIcon = itemView.findViewById(R.id.file_icon) as ImageView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): NewFileAdapter.ViewHolder {
        val itemView: View = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_list_item, parent, false)
        return ViewHolder(itemView)
    }

    /**
     * CheckResult is suppressed because the Glide into(...) result is not kept.
     */
    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listFiltered.get(position)

        holder.name.text = item.M_TYPE_DESC
        if (item.M_CREATE_DATE != null)
            // Parses the stored timestamp and re-formats it so that only the year-month-day part
            // is shown.
            holder.date.text = SimpleDateFormat("yyyy-MM-dd").format(SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(item.M_CREATE_DATE))

        // Edit and delete are visible only when the user's securityKey equals type_admin; both
        // branches set visibility because rows are recycled.
        if (User.getInstance().securityKey == User.getInstance().type_admin) {
            holder.delete.visibility = View.VISIBLE
            holder.edit.visibility = View.VISIBLE
        } else {
            holder.delete.visibility = View.GONE
            holder.edit.visibility = View.GONE
        }

        holder.delete.setOnClickListener {
            fragment.handleDeleteClick(item)
        }

        holder.edit.setOnClickListener {
            // Rebuilds the shared selection from scratch, keeping each of the user's groups whose
            // TID appears in the file's groupIdList; a TID listed twice there adds that group
            // twice.
            NewFileFragment.selectedGroupList.clear()
            for (group in User.getInstance().groupList) {
                for (groupId in item.groupIdList) {
                    if (groupId == group.TID)
                        NewFileFragment.selectedGroupList.add(group)
                }

            }
            fragment.handleEditClick(item)
        }

        when (item.m_TYPE_CATE) {
            "P" -> {
                // Loads the image URL as a bitmap into the icon, with the generic placeholder
                // until it arrives and only the source data cached on disk.
                GlideApp.with(context)
                        .asBitmap()
                        .load(item.m_TYPE_URL)
                        .placeholder(R.drawable.other)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(object : BitmapImageViewTarget(holder.fileIcon) {

                            override fun setResource(resource: Bitmap?) {
                                holder.fileIcon.setImageBitmap(resource)
                                super.setResource(resource)
                            }
                        })
                holder.view.setOnClickListener {
                    val i = Intent(context, ViewImageActivity::class.java)
                    // Builds the gallery from the full list, not the filtered one. For example,
                    // with list [F, P1, D, P2], tapping P2 gives imageList [P1, P2] and position
                    // 1.
                    val imageList = ArrayList<NewFile>(list.filter { it.m_TYPE_CATE == "P" })
                    val index = imageList.indexOf(item)
                    i.putExtra("position", index)
                    i.putExtra("isNewFile", true)
                    i.putExtra("list", imageList as Serializable)
                    (context as Activity).startActivity(i)
                }
            }
            "F" -> {
                holder.fileIcon.setImageResource(R.drawable.icon_file_blue)
                holder.view.setOnClickListener {
                    val bundle = Bundle()
                    // The nested fragment gets this folder's TID as parentId and replaces
                    // inner_layout; the back-stack entry lets Back return to the parent listing.
                    bundle.putString("parentId", item.TID)
                    val fragment = NewFileFragment.newInstance()
                    fragment.arguments = bundle
                    (context as AppCompatActivity).supportFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                            .replace(R.id.inner_layout, fragment, "newfile")
                            .addToBackStack(null)
                            .commit()
                }
            }
            "D" -> {

                // Takes the text after the last dot, so "a.b.pdf" gives "pdf". A URL with no dot
                // gives lastIndexOf -1, so the whole URL is compared and the generic icon is used.
                // Matching is case-sensitive, so "PDF" also falls to the generic icon.
                when (item.m_TYPE_URL.substring(item.m_TYPE_URL.lastIndexOf(".") + 1, item.m_TYPE_URL.length)) {
                    "pdf" -> holder.fileIcon.setImageResource(R.drawable.pdf)
                    "zip" -> holder.fileIcon.setImageResource(R.drawable.zip)
                    else -> holder.fileIcon.setImageResource(R.drawable.other)
                }
                holder.view.setOnClickListener {
                    FileHelper.openFile(context, item.m_TYPE_URL, "")
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return listFiltered.count()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            // An empty constraint shows every file, otherwise only files of that category
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                // Runs on the filter's worker thread, so the result goes only into filtered;
                // publishResults assigns listFiltered on the main thread before notifying.
                val filtered: ArrayList<NewFile>
                // An empty constraint hands back list itself rather than a copy.
                if (charSequence.toString().length == 0) {
                    filtered = list
                } else {
                    var filteredList = ArrayList<NewFile>()
                    for (file in list) {
                        // A file is kept only when its m_TYPE_CATE equals the whole constraint
                        // text, e.g. "D".
                        if (file.m_TYPE_CATE == charSequence.toString()) {
                            filteredList.add(file)
                        }
                    }
                    filtered = filteredList
                }

                val results = Filter.FilterResults()
                results.values = filtered
                return results
            }

            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // This cast relies on performFiltering always storing an ArrayList<NewFile> in
                // values.
                listFiltered = filterResults.values as ArrayList<NewFile>
                // The empty placeholder is shown whenever the filtered result has no rows.
                if (listFiltered.size > 0) {
                    empty.visibility = View.GONE
                } else {
                    empty.visibility = View.VISIBLE
                }
                notifyDataSetChanged()
            }
        }
    }
}
