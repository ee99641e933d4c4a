/*
 * Shows one news item passed in as a parcelable extra: its image, title and description. It offers
 * a share action and a "more" panel whose delete and edit entries act on that item. Deleting goes
 * through the NewsCRUDPresenter. Editing opens CreateNewsActivity, and the edited item comes back
 * in onActivityResult, replaces currentNews and is redrawn by fillInForm. fillInForm reads
 * currentNews, so onCreate must set it before onResume first runs.
 */
package com.elvovik.manage.agency

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.impl.NewsCRUDPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.NewsCRUDPresenter
import com.elvovik.manage.agency.model.News
import com.elvovik.manage.agency.model.User

import com.afollestad.materialdialogs.MaterialDialog
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog

import kotlinx.android.synthetic.main.activity_news_detail.*

class NewsDetailActivity : BaseActivity() , BaseView{

    // The BaseView loading callbacks are empty, so this screen shows no progress state.
    override fun startLoading() {
    }

    override fun loadComplete() {
    }
    lateinit var currentNews: News

    // The menu is cleared and rebuilt on every call; the admin variant is inflated only when the
    // user's securityKey equals type_admin.
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        if (User.getInstance().securityKey == User.getInstance().type_admin) {
            menuInflater.inflate(R.menu.news_share_admin_menu, menu)
        } else {
            menuInflater.inflate(R.menu.news_share_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any item other than more or share, including the home/up arrow, finishes the activity.
        when (item.itemId) {
            R.id.action_more -> {
                // isShown is false if the panel or any ancestor is hidden, and in that case the
                // panel is made VISIBLE.
                findViewById<FrameLayout>(R.id.more).visibility = if (findViewById<FrameLayout>(R.id.more).isShown) View.GONE else View.VISIBLE
            }
            R.id.action_share -> {
                var sendIntent = Intent();
                sendIntent.action = Intent.ACTION_SEND;
                // The shared text is the link, the title and the description, each on its own
                // line.
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentNews.M_LINK + "\n" + currentNews.M_TITLE + "\n" + currentNews.M_DESC)
                sendIntent.type = "text/plain";
                try {
                    startActivity(Intent.createChooser(sendIntent, resources.getString(R.string.select_to_share)));
                } catch (ex: Exception) {

                }
            }
            else -> finish()

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_detail)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        try {
            // If reading the extra throws, an empty News is used instead.
            currentNews = intent.getParcelableExtra("news")

        } catch (ex: Exception) {
            currentNews = News()
        }
        presenter= NewsCRUDPresenterImpl(this)
        // Delete asks for confirmation, then sends currentNews to the presenter with an empty byte
        // array and the "delete" action. The panel is hidden at once, not after confirming.
        stat_1_layout.setOnClickListener {
            MaterialStyledDialog.Builder(this).setTitle(resources.getString(R.string.remove_news)).setHeaderColor(R.color.colorDarkBlue)
                    .setIcon(R.drawable.alert)
                    .setPositiveText(resources.getString(R.string.confirm))
                    .setNegativeText(resources.getString(R.string.cancel))
                    .withDialogAnimation(true)
                    .withDivider(true)
                    .withDarkerOverlay(true)
                    .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                        presenter.CRUDNewsToServer(currentNews,byteArrayOf(),"delete")
                    })

                    .show()
            more.visibility = View.GONE
        }

        stat_2_layout.setOnClickListener {
            // Request code 1; the edited item comes back through onActivityResult.
            val i = Intent(this, CreateNewsActivity::class.java)
            i.putExtra("news", currentNews)
            startActivityForResult(i, 1)
            more.visibility = View.GONE
        }
    }

    // requestCode and resultCode are not checked, so any result that carries a "news" extra
    // replaces currentNews. A null data makes !! throw into the empty catch, which leaves the
    // current item on screen.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        println("data = " + data)

        try {
            currentNews = data!!.getParcelableExtra("news")
            println(currentNews)
            fillInForm()
        } catch (ex: Exception) {

        }

    }
    lateinit var presenter:NewsCRUDPresenter

    private fun fillInForm() {
        // The image loads only when M_LINK is non-empty; otherwise news_pic keeps its earlier size
        // and content.
        if(currentNews.M_LINK!="") {
            val displayMetrics = DisplayMetrics()
            (windowManager).defaultDisplay.getMetrics(displayMetrics)
            // The image height is 70% of the screen width; for example, a 1080 px wide screen
            // gives 756 px.
            val height = (displayMetrics.widthPixels * (0.7)).toInt()
            news_pic.layoutParams.height = height
            val requestBuilder = GlideApp.with(this).asBitmap()
            // DiskCacheStrategy.DATA caches the downloaded source data, so opening the same link
            // again can skip the network.
            requestBuilder.load(currentNews.M_LINK).diskCacheStrategy(DiskCacheStrategy.DATA).into(object : BitmapImageViewTarget(news_pic) {
                override fun setResource(resource: Bitmap?) {
                    news_pic.setImageBitmap(resource)
                    super.setResource(resource)
                }
            })
        }
        news_title.text = currentNews.M_TITLE
        news_description.text = currentNews.M_DESC


    }

    override fun onResume() {
        super.onResume()
        // The form is refilled on every resume, including just after onActivityResult, which
        // Android delivers before onResume.
        fillInForm()
    }

}
