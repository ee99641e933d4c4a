/*
 * Builds a screen for creating or editing a news item: a title, a description, a start and end
 * date, and an optional picture. `onCreate` decides the mode. A `News` passed in the intent means
 * editing, and the form is filled from it. Otherwise a blank `News` is used. The date pickers and
 * the image chooser write straight into views, and the chosen image is kept as JPEG bytes in
 * `imageInByte`. On save, `createNewsObject` checks the views and copies them into `currentNews`,
 * and the presenter sends it with the bytes as "add" or "modify".
 */
package com.elvovik.manage.agency

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.eyalbira.loadingdots.LoadingDots
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.impl.NewsCRUDPresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.NewsCRUDPresenter
import com.elvovik.manage.agency.model.News

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Calendar

class CreateNewsActivity : BaseActivity(), BaseView {
    /**
     * Set in `onCreate` before any other use. It is either the parcel passed in or a new blank
     * `News`, and `createNewsObject` overwrites its fields on save.
     */
    private lateinit var currentNews: News
    private var isEdit = false
    private lateinit var presenter: NewsCRUDPresenter
    /**
     * Holds the compressed picture. It stays empty unless a picture was picked here, so an edit
     * that keeps the old picture sends an empty array.
     */
    private var imageInByte: ByteArray = byteArrayOf()

    /**
     * Hides the loading dots. Any exception from the lookup is swallowed, so a failed lookup
     * leaves the view unchanged.
     */
    override fun loadComplete() {
        try {
            val progressBar = findViewById<LoadingDots>(R.id.progress_bar)
            progressBar.visibility = View.GONE
        } catch (ex: Exception) {

        }


    }

    /**
     * Shows the loading dots, swallowing failures the same way as `loadComplete`.
     */
    override fun startLoading() {
        try {
            val progressBar = findViewById<LoadingDots>(R.id.progress_bar)
            progressBar.visibility = View.VISIBLE
        } catch (ex: Exception) {

        }

    }

    /**
     * Assumes the period has the form "start - end" written by `createNewsObject`, with each date
     * as zero-padded year-month-day text.
     */
    private fun fillInForm() {
        val newsTitle = findViewById<EditText>(R.id.news_title)
        newsTitle.setText(currentNews.M_TITLE)
        val newsdesc = findViewById<EditText>(R.id.news_desc)
        newsdesc.setText(currentNews.M_DESC)
        val startDate = findViewById<TextView>(R.id.start_date)
        // The search starts at index 9, which skips the hyphens at positions 4 and 7 inside a
        // 10-character start date. It finds the separator hyphen at index 11, after the space at
        // 10. The text before it, trimmed, is the start date.
        startDate.text = currentNews.M_PERIOD!!.substring(0, currentNews.M_PERIOD!!.indexOf("-", 9)).trim()
        val endDate = findViewById<TextView>(R.id.end_date)
        // Everything after the separator hyphen, trimmed, is the end date.
        endDate.text = currentNews.M_PERIOD!!.substring(currentNews.M_PERIOD!!.indexOf("-", 9) + 1).trim()
        if (currentNews.M_LINK != "") {
            // Loads the stored picture from its link into the large image view, caching the
            // original downloaded data on disk.
            GlideApp.with(this)
                    .asBitmap()
                    .load(currentNews.M_LINK)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(object : BitmapImageViewTarget(findViewById<View>(R.id.image_large) as ImageView) {
                        override fun setResource(resource: Bitmap?) {
                            val imageView = findViewById<ImageView>(R.id.image_large)
                            imageView.setImageBitmap(resource)
                            super.setResource(resource)
                        }
                    })
            // Puts the views into the same state as after picking a new picture: the large image
            // and the small change button are shown, and the big add area is hidden.
            var imageView = findViewById<ImageView>(R.id.image_large)
            imageView.visibility = View.VISIBLE
            val layout = findViewById<LinearLayout>(R.id.add_image)
            layout.visibility = View.GONE
            imageView = findViewById<View>(R.id.add_image_small) as ImageView
            imageView.visibility = View.VISIBLE
        }
    }

    /**
     * Returns false and marks the offending headers with an error when the title is empty or the
     * start date sorts after the end date. Only when both checks pass are the fields written into
     * `currentNews`.
     */
    private fun createNewsObject(): Boolean {
        var check = true
        var textView: TextView = findViewById(R.id.news_title_title)
        // Clears earlier errors first, so a fixed field no longer shows its old message.
        textView.error = null
        textView = findViewById(R.id.date_title)
        textView.error = null
        var textBox = findViewById<EditText>(R.id.news_title)
        if (textBox.text.isEmpty()) {
            textView = findViewById(R.id.news_title_title)
            textView.error = resources.getString(R.string.field_cannot_be_empty)
            check = false
        }
        textView = findViewById(R.id.start_date)
        val start = textView.text.toString()
        textView = findViewById(R.id.end_date)
        val end = textView.text.toString()
        // A plain string comparison orders the dates correctly because both are zero-padded
        // year-month-day text, so text order matches date order.
        if (start.compareTo(end) > 0) {
            textView = findViewById(R.id.date_title)
            textView.error = resources.getString(R.string.invalid_time_range)
            check = false
        }
        // On failure `currentNews` is left untouched.
        if (check == false) return check
        textBox = findViewById(R.id.news_title)
        currentNews.M_TITLE = textBox.text.toString()
        textBox = findViewById(R.id.news_desc)
        currentNews.M_DESC = textBox.text.toString()
        textView = findViewById(R.id.start_date)
        val startDate = textView.text.toString()
        textView = findViewById(R.id.end_date)
        val endDate = textView.text.toString()
        // This format is exactly what `fillInForm` splits on.
        currentNews.M_PERIOD = ("$startDate - $endDate")
        var submitMonth = ""
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH) + 1
        submitMonth += year.toString() + ""
        // The submit month is the current year followed by a two-digit month; for example, month 3
        // adds "03" after the four year digits.
        if (month > 9) submitMonth += month.toString() + "" else submitMonth += "0$month"
        currentNews.M_SUBMIT_MONTH = submitMonth
        return check
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_news)
        // `bar` cannot be null after `setSupportActionBar`, which the `!!` relies on. The up
        // button is handled by the else branch of `onOptionsItemSelected`.
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        val bar = supportActionBar
        bar?.setDisplayShowTitleEnabled(false)
        bar?.setDisplayShowCustomEnabled(false)
        bar!!.setHomeButtonEnabled(true)
        bar.setDisplayHomeAsUpEnabled(true)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val imageTitle = findViewById<RelativeLayout>(R.id.top)
        // Makes the picture area 0.7 times the screen width tall.
        imageTitle.layoutParams.height = (displayMetrics.widthPixels * 0.7).toInt()
        try {
            // With no "news" extra the cast fails and the catch starts create mode. This must run
            // after `setContentView`, because `fillInForm` looks up views.
            currentNews = intent.getParcelableExtra<Parcelable>("news") as News
            isEdit = true
            fillInForm()
        } catch (ex: Exception) {
            currentNews = News()
        }
        // Created after `currentNews` is known, and before `setUp` wires the listeners.
        presenter = NewsCRUDPresenterImpl(this)
        setUp()
    }

    private fun setUp() {
        val addImage = findViewById<View>(R.id.add_image) as LinearLayout
        // Both the big add area and the small button open the document chooser for images with
        // request code 1, which `onActivityResult` checks.
        addImage.setOnClickListener {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.type = "image/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            try {
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1)
            } catch (ex: Exception) { // Potential exception: image picker not found
            }
        }
        findViewById<ImageView>(R.id.add_image_small).setOnClickListener {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.type = "image/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            try {
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1)
            } catch (ex: Exception) { // Potential exception: image picker not found
            }
        }
        val c = Calendar.getInstance()
        // `month` from the picker counts from 0, so 1 is added. Month and day are padded to two
        // digits so the text compares correctly in `createNewsObject`.
        val startDateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            var monthString = (month + 1).toString()
            if (month + 1 < 10) monthString = "0$monthString"
            var dayOfMonthString = dayOfMonth.toString()
            if (dayOfMonth < 10) dayOfMonthString = "0$dayOfMonthString"
            val textView = findViewById<TextView>(R.id.start_date)
            textView.text = ("$year-$monthString-$dayOfMonthString")
        }
        val endDateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            var monthString = (month + 1).toString()
            if (month + 1 < 10) monthString = "0$monthString"
            var dayOfMonthString = dayOfMonth.toString()
            if (dayOfMonth < 10) dayOfMonthString = "0$dayOfMonthString"
            val textView = findViewById<TextView>(R.id.end_date)
            textView.text = ("$year-$monthString-$dayOfMonthString")
            val endDate = findViewById<TextView>(R.id.end_date)
            endDate.text = "$year-$monthString-$dayOfMonthString"
        }
        val startDateDialog = DatePickerDialog(this, startDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        // Sets the earliest pickable day to the current moment less one second, so days before
        // today cannot be chosen.
        startDateDialog.datePicker.minDate = System.currentTimeMillis() - 1000
        val startRelativeLayout = findViewById<RelativeLayout>(R.id.top_left)
        startRelativeLayout.setOnClickListener { startDateDialog.show() }
        val endDateDialog = DatePickerDialog(this, endDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        endDateDialog.datePicker.minDate = System.currentTimeMillis() - 1000
        val relativeLayout = findViewById<RelativeLayout>(R.id.top_right)
        relativeLayout.setOnClickListener {
            endDateDialog.show()
        }
    }

    @Throws(IOException::class)
    private fun getBitmap(selectedimg: Uri?): Bitmap {
        val options = BitmapFactory.Options()
        options.inSampleSize = 3
        val fileDescriptor = this.contentResolver.openAssetFileDescriptor(selectedimg!!, "r")
        return BitmapFactory.decodeFileDescriptor(fileDescriptor!!.fileDescriptor, null, options)

    }

    @Throws(IOException::class)
    fun modifyOrientation(bitmap: Bitmap, uri: Uri, context: Context): Bitmap {
        val ins = context.contentResolver.openInputStream(uri)

        // The `ExifInterface` constructor that takes a stream exists only from API 24, so older
        // devices get the bitmap unchanged.
        if (Build.VERSION.SDK_INT > 23) {
            val ei = ExifInterface(ins)
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            return when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate(bitmap, 90f)

                ExifInterface.ORIENTATION_ROTATE_180 -> rotate(bitmap, 180f)

                ExifInterface.ORIENTATION_ROTATE_270 -> rotate(bitmap, 270f)

                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flip(bitmap, true, false)

                ExifInterface.ORIENTATION_FLIP_VERTICAL -> flip(bitmap, false, true)

                else -> bitmap
            }
        }
        return bitmap
    }

    /**
     * Returns a new bitmap turned by the given degrees, with filtering on.
     */
    fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * A scale of -1 on an axis mirrors the image across it.
     */
    fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
        val matrix = Matrix()
        matrix.preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Handles only request code 1 with a successful result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data == null) {
                return
            }
            val selectedImage = data.data
            try {
                var bitmap = getBitmap(data.data)

                bitmap = modifyOrientation(bitmap, selectedImage, this)

                val stream = ByteArrayOutputStream()
                // JPEG at quality 50. These bytes are what the presenter sends, while the view
                // shows the uncompressed bitmap.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                imageInByte = stream.toByteArray()
                stream.close()
                val imageView = findViewById<ImageView>(R.id.image_large)

                imageView.setImageBitmap(bitmap)
                val largeImageView = findViewById<ImageView>(R.id.image_large)
                largeImageView.visibility = View.VISIBLE
                val add_image = findViewById<LinearLayout>(R.id.add_image)
                add_image.visibility = View.GONE
                val add_image_small = findViewById<ImageView>(R.id.add_image_small)
                add_image_small.visibility = View.VISIBLE
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.event_detail_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Save first validates and fills `currentNews`, then sends it with "modify" in edit mode or
     * "add" otherwise. Any other item, including the up button, acts as back. The method always
     * returns true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save -> if (createNewsObject()) {
                if (isEdit) presenter.CRUDNewsToServer(currentNews, imageInByte, "modify") else presenter.CRUDNewsToServer(currentNews, imageInByte, "add")
            }
            else -> this.onBackPressed()
        }
        return true
    }
}
