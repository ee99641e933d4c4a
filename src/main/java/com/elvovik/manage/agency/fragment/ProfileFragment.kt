/*
 * Backs the profile screen: it shows the signed-in user's details and an agent hierarchy tree, and
 * lets the user change the profile picture, change the password, read the terms, log out, and pick
 * the landing page and app language. onCreateView builds both presenters and the tree adapter, and
 * gives the same `tree` list to the profile presenter and to the adapter. onResume then asks the
 * presenter for the agent tree, and loadComplete refreshes the adapter from that shared list. A
 * picked photo goes through onActivityResult, where its EXIF orientation is corrected and it is
 * compressed to JPEG before upload. The lateinit fields are only set in onCreateView, so any
 * callback that arrives before it throws, and most of those calls swallow the exception.
 */
package com.elvovik.manage.agency.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.eyalbira.loadingdots.LoadingDots
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch
import com.elvovik.manage.agency.BaseActivity
import com.elvovik.manage.agency.LoginActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.AgentNodeBinder
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.impl.LogoutPresenterImpl
import com.elvovik.manage.agency.impl.ProfilePresenterImpl
import com.elvovik.manage.agency.interfaces.LogoutPresenter
import com.elvovik.manage.agency.interfaces.LogoutView
import com.elvovik.manage.agency.interfaces.ProfilePresenter
import com.elvovik.manage.agency.model.AgentTreeNode
import com.elvovik.manage.agency.model.User

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.Locale

import org.jetbrains.anko.doAsync

import tellh.com.recyclertreeview_lib.TreeNode
import tellh.com.recyclertreeview_lib.TreeViewAdapter

class ProfileFragment : BaseFragment(), LogoutView {

    /**
     * Holds the JPEG bytes of the last picked photo. It starts empty and is reassigned on each
     * successful pick.
     */
    private var imageInByte = byteArrayOf()

    private lateinit var profilePresenter: ProfilePresenter
    private lateinit var presenter: LogoutPresenter
    private lateinit var prefs: SharedPreferences

    /**
     * Set on the first language switch change and never cleared in this class, so only the first
     * change per fragment instance calls changeLocale.
     */
    private var interrupt: Boolean = false

    private lateinit var alertDialog: AlertDialog
    private lateinit var changePasswordView: View
    private lateinit var profileImage: CircleImageView
    private lateinit var adapter: TreeViewAdapter
    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult.
     */
    private val PHOTO_SELECT: Int = 1

    /**
     * This exact list instance is shared by the adapter and ProfilePresenterImpl. Reassigning the
     * field instead of mutating the list would break that link.
     */
    private var tree: MutableList<TreeNode<*>> = mutableListOf()
    private val list: ArrayList<AgentTreeNode> = arrayListOf()

    /**
     * Runs once the presenter has finished loading. It redraws the tree from the shared list and
     * hides the empty label only when the list has nodes. The companion `count` is shown in
     * parentheses, so 5 displays as "(5)".
     */
    override fun loadComplete() {
        try {
            adapter.refresh(tree)
            if (tree.isNotEmpty())
                view!!.findViewById<TextView>(R.id.hierarchy_empty).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.count).text = "($count)"
        } catch (e: Exception) {
            println(e.printStackTrace())
        }
    }

    /**
     * alertDialog only exists after lay3 was tapped. If it was never created, the lateinit access
     * throws and the catch ignores it.
     */
    override fun updatePasswordComplete() {
        try {
            alertDialog.dismiss()
            Toast.makeText(context, resources.getString(R.string.update_complete), Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
        }
    }

    /**
     * The same error is put on all three fields, because the callback does not say which input was
     * wrong.
     */
    override fun updatePasswordError() {
        try {
            changePasswordView.findViewById<AutoCompleteTextView>(R.id.current_password).error = resources.getString(R.string.invalid_password)
            changePasswordView.findViewById<AutoCompleteTextView>(R.id.new_password).error = resources.getString(R.string.invalid_password)
            changePasswordView.findViewById<AutoCompleteTextView>(R.id.confirm_password).error = resources.getString(R.string.invalid_password)
        } catch (e: Exception) {
        }
    }

    /**
     * Loads only when the URL is not empty, so the existing image stays otherwise.
     * DiskCacheStrategy.DATA caches the downloaded source data, not the decoded bitmap.
     */
    override fun loadProfileImage() {
        if (User.getInstance().profileImageUrl != "")
            GlideApp.with(this)
                    .asBitmap()
                    .placeholder(R.drawable.user_placeholder)
                    .load(User.getInstance().profileImageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(object : BitmapImageViewTarget(profileImage) {
                        // Sets the bitmap directly on the view and then lets the base target do
                        // its own handling.
                        override fun setResource(resource: Bitmap?) {
                            profileImage.setImageBitmap(resource)
                            super.setResource(resource)
                        }
                    })
    }

    override fun startLoading() {
    }

    /**
     * Glide's clearMemory must run on the main thread and clearDiskCache off it, hence the doAsync
     * split. The hosting activity is finished before LoginActivity is started.
     */
    override fun logoutSuccess() {
        try {
            GlideApp.get(context!!).clearMemory()
            doAsync {
                GlideApp.get(context!!).clearDiskCache()
            }
            val i = Intent(context, LoginActivity::class.java)
            (context as Activity).finish()
            startActivity(i)
        } catch (e: Exception) {
        }
    }


    companion object {
        fun newInstance(): ProfileFragment {
            return ProfileFragment()
        }

        /**
         * Shared by every instance. loadComplete reads it, but nothing in this class assigns it.
         */
        var count: Int = 0
    }

    /**
     * Runs on every resume, so the agent tree is requested again each time the screen comes back.
     */
    override fun onResume() {
        super.onResume()
        try {
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
            view!!.findViewById<LinearLayout>(R.id.hi_card).visibility = View.VISIBLE
            profilePresenter.getAgentTreeList()
        } catch (e: Exception) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        setHasOptionsMenu(true)
        val title = resources.getString(R.string.profile)
        setUpToolbar(title)

        profileImage = view.findViewById(R.id.profile_image1)
        view.findViewById<TextView>(R.id.description).text = resources.getString(R.string.contract_start) + User.getInstance().contractDate
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to openable images. A
        // failure to launch, such as no handler being found, is ignored silently.
        profileImage.setOnClickListener {
            val photoPickerIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            photoPickerIntent.type = "image/*"
            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), PHOTO_SELECT)
            } catch (e: Exception) {

            }
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        presenter = LogoutPresenterImpl(this, prefs)
        // Receives the same `tree` instance the adapter gets a few lines below, plus `list`.
        profilePresenter = ProfilePresenterImpl(this, tree, list)

        val layoutManager = LinearLayoutManager(context)
        adapter = TreeViewAdapter(tree, Arrays.asList(AgentNodeBinder()))
        val recyclerView = view.findViewById<RecyclerView>(R.id.tree)
        recyclerView.adapter = adapter
        // Collapsing a parent node also collapses its expanded descendants.
        adapter.ifCollapseChildWhileCollapseParent(true)
        recyclerView.layoutManager = layoutManager

        adapter.setOnTreeNodeListener(object : TreeViewAdapter.OnTreeNodeListener {
            override fun onClick(node: TreeNode<*>, holder: RecyclerView.ViewHolder): Boolean {
                // onToggle below has an empty body, so this call changes nothing here.
                if (!node.isLeaf) {
                    //Update and toggle the node.
                    onToggle(!node.isExpand, holder)
                }
                return false
            }

            override fun onToggle(isExpand: Boolean, holder: RecyclerView.ViewHolder) {}
        })

        loadProfileImage()
        setToggleButton(view)

        view.findViewById<RelativeLayout>(R.id.lay3).setOnClickListener {
            // Builds a fresh view and dialog on every tap, and this replaces the fields the
            // password callbacks use.
            changePasswordView = inflater.inflate(R.layout.change_password_layout, null)
            alertDialog = AlertDialog.Builder(context!!)
                    .setView(changePasswordView)
                    .setCancelable(false)
                    .setPositiveButton(resources.getString(R.string.confirm), null)
                    .setNegativeButton(resources.getString(R.string.cancel), null)
                    .create()
            alertDialog.setOnShowListener {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.colorBlue))
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.colorBlue))
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    profilePresenter.updatePassword(
                            changePasswordView.findViewById<AutoCompleteTextView>(R.id.current_password).text.toString(),
                            changePasswordView.findViewById<AutoCompleteTextView>(R.id.new_password).text.toString(),
                            changePasswordView.findViewById<AutoCompleteTextView>(R.id.confirm_password).text.toString()
                    )
                }
            }
            alertDialog.show()
        }
        view.findViewById<RelativeLayout>(R.id.lay5).setOnClickListener {
            // The terms dialog can only be closed with Confirm, because it is not cancelable, not
            // even by touching outside.
            val termsAndCondView = layoutInflater.inflate(R.layout.dialog_terms_and_cond, null)

            val dialog = AlertDialog.Builder(context!!)
                    .setCancelable(false)
                    .setPositiveButton(resources.getString(R.string.confirm), null)
                    .create()
            dialog.setTitle(resources.getString(R.string.terms_and_cond_title))
            dialog.setView(termsAndCondView)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setOnShowListener {
                // The checkbox is ticked on every show, so Confirm closes the dialog unless the
                // user unticks it first.
                termsAndCondView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked = true
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    if (termsAndCondView.findViewById<AppCompatCheckBox>(R.id.checkbox).isChecked)
                        dialog.dismiss()
                }
            }
            dialog.show()
        }
        view.findViewById<RelativeLayout>(R.id.lay2).setOnClickListener {
            // On a successful logout, the presenter is expected to call logoutSuccess on this
            // view.
            presenter.logoutToServer(User.getInstance().username, User.getInstance().companyCode, true)
        }
        view.findViewById<TextView>(R.id.profile_name).text = User.getInstance().userDesc
        view.findViewById<TextView>(R.id.user_code).text = User.getInstance().username
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles only this fragment's photo request, and only when the picker returned a result.
        if (requestCode == PHOTO_SELECT && resultCode == Activity.RESULT_OK && data != null) {
            val selectedImage = data.data
            try {
                // The full-size image is decoded first, and modifyOrientation then reads its EXIF
                // data from a second stream on the same URI.
                val bm = MediaStore.Images.Media.getBitmap(activity!!.contentResolver, selectedImage)
                val btm = modifyOrientation(bm, selectedImage, context!!)
                val stream = ByteArrayOutputStream()
                // Quality 50 trades image detail for a smaller upload payload.
                btm.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                imageInByte = stream.toByteArray()
                profilePresenter.uploadProfileImage(imageInByte)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun setToggleButton(view: View) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // landIndex defaults to 1 when it has never been saved.
        view.findViewById<ToggleSwitch>(R.id.landing_switch).setCheckedPosition(
                prefs.getInt("landIndex", 1)
        )
        view.findViewById<ToggleSwitch>(R.id.landing_switch).setOnChangeListener { index ->
            if (index != 0) {
                prefs.edit().putInt("landIndex", 1).apply()
            } else {
                prefs.edit().putInt("landIndex", 0).apply()
            }
        }
        // The stored "lang" value falls back to the device language. Any value other than the
        // three codes below selects position 1, so a device language of "fr" shows position 1.
        when (prefs.getString("lang", Locale.getDefault().language)) {
            "en" -> {
                view.findViewById<ToggleSwitch>(R.id.lang_switch).setCheckedPosition(0)
            }
            "zh-rHK" -> {
                view.findViewById<ToggleSwitch>(R.id.lang_switch).setCheckedPosition(1)
            }
            "zh-rCN" -> {
                view.findViewById<ToggleSwitch>(R.id.lang_switch).setCheckedPosition(2)
            }
            else -> {
                view.findViewById<ToggleSwitch>(R.id.lang_switch).setCheckedPosition(1)
            }
        }
        view.findViewById<ToggleSwitch>(R.id.lang_switch).setOnChangeListener { index ->
            if (!interrupt) {
                interrupt = true
                // Position 0 maps to "en", 1 to "zh-rHK", and any other index to "zh-rCN". This
                // mirrors the lookup above.
                when (index) {
                    0 -> {
                        (activity as BaseActivity).changeLocale("en")
                    }
                    1 -> {
                        (activity as BaseActivity).changeLocale("zh-rHK")
                    }
                    else -> {
                        (activity as BaseActivity).changeLocale("zh-rCN")
                    }
                }
            }
        }
    }

    /**
     * Returns the bitmap unchanged below API 24, because ExifInterface only accepts an InputStream
     * from that level on. EXIF orientations other than the five handled here also leave it
     * unchanged.
     */
    @Throws(IOException::class)
    fun modifyOrientation(bitmap: Bitmap, uri: Uri, context: Context): Bitmap {
        val ins = context.contentResolver.openInputStream(uri)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val ei = ExifInterface(ins)
            val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate(bitmap, 90F)
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate(bitmap, 180F)
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate(bitmap, 270F)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flip(bitmap, true, false)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> flip(bitmap, false, true)
                else -> bitmap
            }
        } else {
            bitmap
        }
    }

    //Rotate the bitmap by the given degrees
    fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        // postRotate turns the image around the origin, and createBitmap then places the result
        // within its own bounds. A 90 or 270 degree turn swaps the dimensions, so 400x300 becomes
        // 300x400. Passing true enables filtering while transforming.
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                matrix, true)
    }

    //Flip the bitmap vertically and horizontally
    fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
        // A scale of -1 on an axis mirrors the image along it, so horizontal=true gives (-1, 1).
        // createBitmap shifts the mirrored result back into positive coordinates, keeping the size
        // unchanged.
        val matrix = Matrix()
        matrix.preScale(
                (if (horizontal) -1 else 1).toFloat(),
                (if (vertical) -1 else 1).toFloat()
        )
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
