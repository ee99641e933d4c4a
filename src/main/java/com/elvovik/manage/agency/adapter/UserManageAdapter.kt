/*
 * Binds a list of Agent records to RecyclerView rows and filters them by description text. Rows
 * whose M_IS_PENDING equals "Y" show a QR icon. Tapping one blurs the activity's root view and
 * shows qrframe with a QR code of that agent's data as JSON. Other rows load a profile picture
 * with Glide and, on tap, open CreateUserActivity. The adapter displays listFiltered, which starts
 * as list and is replaced only in the filter's publishResults, and showPending decides whether
 * pending agents can appear after filtering.
 */
package com.elvovik.manage.agency.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Parcelable
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.elvovik.manage.agency.CreateUserActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.model.Agent
import com.elvovik.manage.agency.model.User

import de.hdodenhof.circleimageview.CircleImageView

import jp.wasabeef.blurry.Blurry

import net.glxn.qrgen.android.QRCode

import org.json.JSONObject

/**
 * list is the full source that filtering reads from. qrframe must contain views with ids close and
 * qrcode, and activity must have a view with id root, because binding and clicks look these up.
 */
class UserManageAdapter(var list: ArrayList<Agent>, val context: Context, var showPending: Boolean, var qrframe: FrameLayout, val activity: Activity) : RecyclerView.Adapter<UserManageAdapter.ViewHolder>(), Filterable {
    /**
     * Rows currently shown. Every position given to binding indexes into this list, and
     * getItemCount reads its size.
     */
    var listFiltered: ArrayList<Agent>

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Your holder should contain a member variable
        // for any view that will be set as you render a row
        var name: TextView = itemView.findViewById(R.id.name)
        var code: TextView = itemView.findViewById(R.id.code)
        var icon: CircleImageView = itemView.findViewById(R.id.icon)
        var section: TextView = itemView.findViewById(R.id.section)
        var view: ConstraintLayout = itemView.findViewById(R.id.container)
        var right: ImageView = itemView.findViewById(R.id.right)
        var inactive: TextView = itemView.findViewById(R.id.inactive)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // Inflate the custom layout
        val contactView = LayoutInflater.from(parent.context).inflate(R.layout.user_list_item, parent, false)

        // Return a new holder instance
        return ViewHolder(contactView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Get the data model based on position
        val user = listFiltered[position]
        viewHolder.name.text = user.USERDESC
        viewHolder.code.text = user.USERKEY
        // In the pending branch, the header text is set only at position 0, so pending agents are
        // expected first in listFiltered.
        if (user.M_IS_PENDING == "Y") {
            // An empty USERDESC gets a fallback label, but only for pending rows.
            if (user.USERDESC == "") {
                viewHolder.name.text = context.getString(R.string.no_userdesc)
            }
            viewHolder.right.setImageResource(R.drawable.qrcode)
            viewHolder.icon.setImageResource(R.drawable.user_placeholder)
            if (position == 0) {
                viewHolder.section.text = context.resources.getString(R.string.pending_user)
                viewHolder.section.visibility = VISIBLE
            } else
                viewHolder.section.visibility = GONE
            // The close button hides the frame and removes the blur added when a row was tapped.
            // This listener is set again on every pending bind.
            qrframe.findViewById<ImageView>(R.id.close).setOnClickListener {
                qrframe.visibility = GONE
                Blurry.delete(activity.findViewById(R.id.root))
            }
            viewHolder.view.setOnClickListener {
                // This guard stops a second tap from rebuilding the QR code or stacking another
                // blur while the frame is already visible.
                if (!qrframe.isShown) {
                    // An empty listener makes the frame clickable, so taps on it are consumed
                    // instead of reaching the list underneath.
                    qrframe.setOnClickListener {}
                    qrframe.visibility = VISIBLE
                    Blurry.with(context)
                            .radius(25)
                            .sampling(2)
                            .onto(activity.findViewById(R.id.root))
                    // Payload fields come from the tapped agent, except ACTIVE, which is fixed to
                    // "Y", and COMPANY_ID.
                    val jsonObject = JSONObject()
                    jsonObject.put("USERKEY", user.USERKEY)
                    jsonObject.put("M_DIVISION_CODE", user.M_DIVISION_CODE)
                    jsonObject.put("SECURITYKEY", user.SECURITYKEY)
                    jsonObject.put("M_TITLE_KEY", user.M_TITLE_KEY)
                    jsonObject.put("M_RECRUITED_BY", user.M_RECRUITED_BY)
                    // COMPANY_ID comes from the signed-in User.getInstance(), not from the listed
                    // agent.
                    jsonObject.put("COMPANY_ID", User.getInstance().companyCode)
                    jsonObject.put("M_CLIENT_COMPANY", user.M_CLIENT_COMPANY)
                    jsonObject.put("ACTIVE", "Y")
                    jsonObject.put("USERDESC", user.USERDESC)
                    jsonObject.put("USER_EMAIL", user.USER_EMAIL)
                    // QRGen encodes the JSON text into a bitmap, which is shown in the frame's
                    // qrcode view.
                    val myBitmap = QRCode.from(jsonObject.toString()).bitmap()
                    qrframe.findViewById<ImageView>(R.id.qrcode).setImageBitmap(myBitmap)
                }
            }
        } else {
            viewHolder.section.text = context.resources.getString(R.string.user)
            if (user.ACTIVE == "Y")
                viewHolder.inactive.visibility = GONE
            else
                viewHolder.inactive.visibility = VISIBLE
            viewHolder.right.setImageResource(R.drawable.icon_side_next)
            // The user header shows at position 0, or on a non-pending row whose previous row is
            // pending. For example, with pending agents at 0 and 1 and others from 2, the header
            // appears only at 2 for this branch.
            if (position == 0) viewHolder.section.visibility = VISIBLE
            else if (listFiltered[position - 1].M_IS_PENDING == "Y") viewHolder.section.visibility = VISIBLE
            else viewHolder.section.visibility = GONE
            // An empty m_PROFILE_PIC skips loading entirely and uses the placeholder.
            if (user.m_PROFILE_PIC != "") {
                GlideApp.with(context)
                        .asBitmap()
                        .load(user.m_PROFILE_PIC)
                        .placeholder(R.drawable.user_placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .centerCrop()
                        .into(object : BitmapImageViewTarget(viewHolder.icon) {
                            // Sets the bitmap on the icon directly, then lets the target do its
                            // normal handling.
                            override fun setResource(resource: Bitmap?) {
                                viewHolder.icon.setImageBitmap(resource)
                                super.setResource(resource)
                            }
                        })
            } else {
                // Clearing cancels any load still pending for this recycled icon, so a late result
                // from an earlier row cannot replace the placeholder.
                GlideApp.with(context).clear(viewHolder.icon)
                viewHolder.icon.setImageResource(R.drawable.user_placeholder)
            }
            viewHolder.view.setOnClickListener {
                // The agent is passed to CreateUserActivity with usecase 3. The cast below needs
                // context to be an AppCompatActivity, or the click throws ClassCastException.
                val intent = Intent(context, CreateUserActivity::class.java)
                intent.putExtra("usecase", 3)
                intent.putExtra("user", user as Parcelable)
                (context as AppCompatActivity).startActivity(intent)
            }
        }
    }

    override fun getItemCount(): Int {
        return listFiltered.size
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val charString = charSequence.toString()
                // Computed here off the main thread; the shown list changes only in publishResults.
                val filtered: ArrayList<Agent>
                // There are four cases, chosen by whether the query is empty and by showPending.
                // An empty query with showPending passes the same list instance on, not a copy.
                if (charString.isEmpty() && showPending) {
                    filtered = list
                } else if (charString.isEmpty()) {
                    val nonPending = ArrayList<Agent>()
                    for (user in list) {
                        if (user.M_IS_PENDING != "Y") nonPending.add(user)
                    }
                    filtered = nonPending
                } else if (!showPending) {
                    val listFilteredTemp = ArrayList<Agent>()
                    val nonPending = ArrayList<Agent>()
                    for (user in list) {
                        if (user.M_IS_PENDING != "Y") nonPending.add(user)
                    }
                    for (user in nonPending) {
                        if (user.USERDESC.toLowerCase().contains(charString.toLowerCase())) {
                            listFilteredTemp.add(user)
                        }
                    }
                    filtered = listFilteredTemp
                } else {
                    val listFilteredTemp = ArrayList<Agent>()
                    for (user in list) {
                        // Matching is a lowercase substring test on USERDESC only, so USERKEY is
                        // not searched.
                        if (user.USERDESC.toLowerCase().contains(charString.toLowerCase())) {
                            listFilteredTemp.add(user)
                        }
                    }
                    filtered = listFilteredTemp
                }
                val filterResults = Filter.FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
                // listFiltered changes here, on the main thread, just before the change notice.
                listFiltered = results.values as ArrayList<Agent>
                notifyDataSetChanged()
            }
        }
    }

    init {
        // Before any filter runs, all agents are shown, pending ones included, whatever
        // showPending is.
        listFiltered = list
    }
}
