/*
 * Binds a list of News items to rows inflated from news_list_item, filling in the title,
 * description and period text and wiring two click actions on each row. Tapping the row container
 * starts NewsDetailActivity with the bound item as the "news" extra. Tapping the share icon sends
 * the item's link, title and description as plain text through a system chooser. ViewHolder looks
 * up the row's views once when it is created, so binding only sets values. Both click paths cast
 * the stored context to Activity, so it must be an Activity.
 */
package com.elvovik.manage.agency.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.elvovik.manage.agency.NewsDetailActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.model.News

class LandingNewsAdapter : RecyclerView.Adapter<LandingNewsAdapter.ViewHolder>
{
    val context: Context
    /**
     * The adapter keeps the caller's list reference and does not copy it. Every bind and count
     * reads this list, so the RecyclerView shows changes to it only after it is notified.
     */
    var list: ArrayList<News>

    constructor(list: ArrayList<News>, context: Context) : super()
    {
        this.list = list
        this.context = context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        val view: View = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.news_list_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        val item: News = list.get(position)

        holder.title.text = item.M_TITLE
        holder.subTitle.text = item.M_DESC
        holder.date.text = item.M_PERIOD
        // Each bind replaces the listeners, so a recycled holder acts on the item at its current
        // position rather than on a stale one.
        holder.view.setOnClickListener(object: View.OnClickListener
        {
            override fun onClick(view: View?)
            {
                val newsDetail = Intent(context, NewsDetailActivity::class.java)
                newsDetail.putExtra("news", item)
                (context as Activity).startActivity(newsDetail)
            }

        })
        holder.share.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                // The shared text puts the link first, then the title, then the description, each
                // on its own line.
                shareIntent.putExtra(Intent.EXTRA_TEXT, item.M_LINK + "\n" + item.M_TITLE + "\n" + item.M_DESC)
                shareIntent.type = "text/plain"
                try {
                    (context as Activity).startActivity(
                        Intent.createChooser(
                            shareIntent,
                            context.resources.getString(R.string.select_to_share)
                        )
                    )
                }catch (exc : Exception){

                }
            }

        })
    }

    override fun getItemCount(): Int
    {
        return list.size
    }

    class ViewHolder: RecyclerView.ViewHolder
    {
        var title : TextView
        var subTitle : TextView
        var date : TextView
        var share : ImageView
        var view : ConstraintLayout

        constructor(itemView: View) : super(itemView)
        {
            title = itemView.findViewById(R.id.title)
            subTitle = itemView.findViewById(R.id.sub_title)
            date = itemView.findViewById(R.id.date)
            share = itemView.findViewById(R.id.share)
            view = itemView.findViewById(R.id.container)
        }
    }
}
