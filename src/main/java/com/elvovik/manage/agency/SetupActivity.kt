/*
 * Runs a setup screen that greets the user, lets them pick a profile photo, and enables the next
 * button only once a photo has been chosen. Tapping the avatar opens a document picker.
 * onActivityResult then decodes the image, turns it upright by its EXIF orientation, compresses it
 * to JPEG and hands the bytes to the presenter. In loadComplete, the BaseView callback given to
 * the presenter, the avatar is reloaded from the user's stored URL, and the button's tint and
 * enabled state follow whether imageInByte holds bytes. The next button forwards launch extras to
 * MainActivity and finishes this screen.
 */
package com.elvovik.manage.agency

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.impl.ProfileImagePresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.ProfileImagePresenter
import com.elvovik.manage.agency.model.User
import de.hdodenhof.circleimageview.CircleImageView
import java.io.ByteArrayOutputStream
import java.io.IOException

class SetupActivity : BaseActivity(), BaseView {
	override fun startLoading() {
	}

	override fun loadComplete() {

		// An empty URL leaves the avatar as it is; otherwise Glide loads it as a bitmap, keeps the
		// fetched data in its disk cache and shows a placeholder meanwhile.
		if (User.getInstance().profileImageUrl != "") {
			GlideApp.with(this).asBitmap().placeholder(R.drawable.user_placeholder).load(User.getInstance().profileImageUrl).diskCacheStrategy(
				DiskCacheStrategy.DATA).into(object : BitmapImageViewTarget(findViewById<CircleImageView>(R.id.image)) {
				override fun setResource(resource: Bitmap?) {
					// Puts the bitmap on the avatar directly before the default target handling,
					// which sets it as well.
					findViewById<CircleImageView>(R.id.image).setImageBitmap(resource)
					super.setResource(resource)
				}
			})
		}
		// imageInByte is filled only after a successful pick, so before one the button stays grey
		// and disabled even when a stored URL image is shown.
		if (imageInByte.size > 0) {
			// The getColorStateList overload taking a theme exists from API 23; older versions use
			// the one-argument form.
			if(Build.VERSION.SDK_INT>=23) {
				findViewById<Button>(R.id.next_btn).setBackgroundTintList(resources.getColorStateList(R.color.colorMainBlue, null))
			}else{
				findViewById<Button>(R.id.next_btn).setBackgroundTintList(resources.getColorStateList(R.color.colorMainBlue))
			}
			findViewById<Button>(R.id.next_btn).isEnabled = true
		} else {
			if(Build.VERSION.SDK_INT>=23) {
				findViewById<Button>(R.id.next_btn).setBackgroundTintList(resources.getColorStateList(R.color.colorGrey, null))
			}else{
				findViewById<Button>(R.id.next_btn).setBackgroundTintList(resources.getColorStateList(R.color.colorGrey))
			}
			findViewById<Button>(R.id.next_btn).isEnabled = false
		}
	}

	private lateinit var presenter: ProfileImagePresenter
	/**
	 * Starts empty; holds the last compressed JPEG and gates the next button.
	 */
	private var imageInByte = ByteArray(0)
	/**
	 * Request code that onActivityResult matches to recognise the picker's result.
	 */
	private val PHOTO_SELECT = 1
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_setup)

		presenter = ProfileImagePresenterImpl(this)
		findViewById<CircleImageView>(R.id.image).setOnClickListener(object: View.OnClickListener {
			override fun onClick(view: View?) {
				val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
				intent.type = "image/*"
				intent.addCategory(Intent.CATEGORY_OPENABLE)
				// If no activity can handle the chooser, the exception is swallowed and the tap
				// does nothing.
				try {
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), PHOTO_SELECT)
				} catch (e: Exception) {

				}
			}
		})

		findViewById<TextView>(R.id.greeting).setText(resources.getString(R.string.greeting) + " " + User.getInstance().userDesc + "!!")
		findViewById<Button>(R.id.next_btn).setOnClickListener(object: View.OnClickListener{
			override fun onClick(view: View?) {
				// Copies only the extras present on the launching intent: strings when non-null,
				// booleans only when true.
				val intent = Intent(this@SetupActivity, MainActivity::class.java)
				if (getIntent().getStringExtra("not_id") != null) {
					intent.putExtra("not_id", getIntent().getStringExtra("not_id"))
				}
				if (getIntent().getStringExtra("not_is_group") != null) {
					intent.putExtra("not_is_group", getIntent().getStringExtra("not_is_group"))
				}
				if (getIntent().getBooleanExtra("go_to_schedule", false) != false) {
					intent.putExtra("go_to_schedule", true)
				}
				if (getIntent().getBooleanExtra("go_to_event", false) != false) {
					intent.putExtra("go_to_event", true)
				}
				if (getIntent().getBooleanExtra("go_to_task", false) != false) {
					intent.putExtra("go_to_task", true)
				}
				if (getIntent().getBooleanExtra("go_to_poll", false) != false) {
					intent.putExtra("go_to_poll", true)
				}
				if (getIntent().getStringExtra("reference_id") != null) {
					intent.putExtra("reference_id", getIntent().getStringExtra("reference_id"))
				}
				startActivity(intent)
				// Finishing removes setup from the back stack, so going back from MainActivity
				// does not return here.
				finish()
			}
		})
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Other request codes, cancelled picks and results without data are ignored.
		if (requestCode == PHOTO_SELECT && resultCode == RESULT_OK && data != null) {
			val dataSelect = data.data
			try {
				val bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), dataSelect)
				val uprightBitmap = modifyOrientation(bitmap, dataSelect, this)

				val stream = ByteArrayOutputStream()

				// Quality 50 of 100; the bytes are stored before upload so loadComplete can enable
				// the button.
				uprightBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)
				imageInByte = stream.toByteArray()
				presenter.uploadProfileImage(imageInByte)
			} catch (e: IOException) {
				e.printStackTrace()
			}
		}
	}

	@Throws(IOException::class)
	fun modifyOrientation(bitmap: Bitmap, uri: Uri, context: Context): Bitmap {
		// A second stream is opened just to read EXIF tags; the bitmap passed in is already
		// decoded.
		val input = context.contentResolver.openInputStream(uri)
		// Reading EXIF from a stream needs API 24; older versions keep the bitmap as is
		if (Build.VERSION.SDK_INT >= 24) {
			val ei = ExifInterface(input)

			// A missing tag counts as normal; transpose and transverse also reach the else branch
			// and return the bitmap unchanged.
			return when (ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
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

	fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
		// createBitmap with a matrix sizes the result to the rotated bounds, so 90 or 270 degrees
		// turn 400x300 into 300x400; filtering smooths the resampling.
		val matrix = Matrix().apply { postRotate(degrees) }
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
	}

	fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
		// A scale of -1 mirrors along that axis; horizontal alone gives (-1, 1), so the size is
		// unchanged.
		val matrix = Matrix().apply { preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f) }
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
	}
}
