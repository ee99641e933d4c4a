/*
 * Lets the user create a new group, or view and edit an existing one passed in the launching
 * intent under the extra "group". onCreate decides edit mode by whether that extra can be read. It
 * loads the selected member and admin lists and builds the form, then leaves filling it to the
 * presenter. The presenter calls back through the GroupCRUDView methods: fillinGroupInfo,
 * startLoading, loadComplete and loadMemberListComplete. The selected lists live in the companion
 * object, and each onResume redraws counts and grids from them. A picked picture is decoded,
 * turned upright from its EXIF orientation and held as JPEG bytes, which go to the presenter with
 * the group on save or delete.
 */
package com.elvovik.manage.agency

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v7.widget.GridLayoutManager
import android.text.InputType
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.elvovik.manage.agency.adapter.ContactPersonAdapter
import com.elvovik.manage.agency.glide.GlideApp
import com.elvovik.manage.agency.impl.GroupPresenterImpl
import com.elvovik.manage.agency.interfaces.GroupCRUDView
import com.elvovik.manage.agency.interfaces.GroupPresenter
import com.elvovik.manage.agency.model.Agent
import com.elvovik.manage.agency.model.Group
import com.elvovik.manage.agency.model.User
import com.elvovik.manage.agency.websocket.AgencyWebSocketService
import kotlinx.android.synthetic.main.activity_create_group.*

import java.io.ByteArrayOutputStream
import java.io.IOException

class CreateGroupActivity : BaseActivity(), GroupCRUDView {
    /**
     * Empties the static selection lists so that a later instance of this screen does not start
     * with this one's members and admins; a screen recreated after a configuration change keeps
     * them.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isChangingConfigurations) return
        selectedPeople.clear()
        selectedAdmin.clear()
    }
    lateinit var adapter: ContactPersonAdapter
    lateinit var adminAdapter: ContactPersonAdapter
    /**
     * Set to true on the first valid save so that repeated taps on save send only one create or
     * update request; only a failed save sets it back.
     */
    private var interrupt = false
    /**
     * Assigned in onCreate to either the parcelled group (edit mode) or a new Group; every other
     * member reads it, so none may run before onCreate.
     */
    lateinit var currentGroup: Group
    var screenWidth = 0
    var isEdit = false
    /**
     * Request code shared by both image buttons and matched in onActivityResult.
     */
    val FILE_SELECT_CODE = 1
    /**
     * JPEG bytes of the last picked image; it stays empty when no image is picked and is passed to
     * the presenter as it is.
     */
    var imageInByte: ByteArray = ByteArray(0)
    lateinit var presenter: GroupPresenter
    var intentService: AgencyWebSocketService? = null

    /**
     * Pairs with the bindService call in onResume, so each visible period holds exactly one
     * binding.
     */
    override fun onPause() {
        super.onPause()
        unbindService(mConnection)
    }

    /** Defines callbacks for service binding, passed to bindService()  */
    val mConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Bound to AgencyWebSocketService, cast the IBinder and get the service instance
            val binder = service as AgencyWebSocketService.WebSocketsBinder
            // Non-null only between this callback and onServiceDisconnected.
            intentService = binder.service
        }

        override fun onServiceDisconnected(name: ComponentName) {
            intentService = null
        }
    }

    /**
     * Reverses startLoading by accepting touches again, hiding the spinner and showing the form;
     * any exception, such as views already gone, is swallowed.
     */
    override fun loadComplete() {
        try {
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            progress_bar.visibility = View.GONE
            scroll.visibility = View.VISIBLE
        } catch (e: Exception) {

        }
    }

    override fun loadFailed() {
        interrupt = false
        loadComplete()
    }

    /**
     * Rewrites both counters from the sizes of the static lists and asks both grids to redraw
     * their items.
     */
    override fun loadMemberListComplete() {
        try {
            no_of_grp.setText(selectedPeople.size.toString())
            admin_no_of_grp.setText(selectedAdmin.size.toString())
            adapter.notifyDataSetChanged()
            adminAdapter.notifyDataSetChanged()
        } catch (e: Exception) {

        }
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore all touches until loadComplete clears it, and the
     * form is swapped for the spinner.
     */
    override fun startLoading() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        scroll.visibility = View.GONE
        progress_bar.visibility = View.VISIBLE
    }

    /**
     * Both checks run before returning, so both errors show at once; e.g. an empty name and no
     * admins marks both titles and returns false, leaving currentGroup untouched. Only a valid
     * form copies the name, description and both lists into currentGroup.
     */
    override fun createGroupObject(): Boolean {
        group_name_title.error = null
        select_admin_title.error = null
        var isValid = true
        if (group_name.text.isEmpty()) {
            group_name_title.error = resources.getString(R.string.field_cannot_be_empty)
            isValid = false
        }
        if (selectedAdmin.isEmpty()) {
            select_admin_title.error = resources.getString(R.string.field_cannot_be_empty)
            isValid = false
        }
        if (!isValid) return isValid
        currentGroup.m_GROUP_TITLE = group_name.text.toString()
        currentGroup.M_GROUP_DESCRIPTION = group_desc.text.toString()
        currentGroup.memberList = selectedPeople
        currentGroup.adminList = selectedAdmin
        return isValid
    }

    override fun fillinGroupInfo() {
        if (isEdit) {
            // Only a group admin (m_IS_ADMIN equal to "Y") gets the remove button.
            if (currentGroup.m_IS_ADMIN == "Y") {
                remove_group.visibility = View.VISIBLE
                remove_group.setOnClickListener {
                    MaterialStyledDialog.Builder(this)
                        .setTitle(resources.getString(R.string.remove_group))
                        .setDescription("\n" + resources.getString(R.string.remove_group_msg))
                        .setHeaderColor(R.color.colorDarkBlue)
                        .setIcon(R.drawable.alert)
                        .setPositiveText(resources.getString(R.string.confirm))
                        .setNegativeText(resources.getString(R.string.cancel))
                        .withDialogAnimation(true)
                        .withDivider(true) // with dialog divider
                        .withDarkerOverlay(true)
                        .onPositive(object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(
                                dialog: MaterialDialog,
                                which: DialogAction
                            ) {
                                // Copies the current form into currentGroup before the delete
                                // request; the request is sent whatever createGroupObject returns.
                                createGroupObject()
                                presenter.deleteGroupToServer(currentGroup, imageInByte)
                            }

                        })
                        .show()
                }
            } else {
                remove_group.visibility = View.GONE
            }
            toolbar_title.text = currentGroup.m_GROUP_TITLE
            group_name.setText(currentGroup.m_GROUP_TITLE)
            group_desc.setText(currentGroup.M_GROUP_DESCRIPTION)
            // The member list is requested only when tID is both non-null and non-empty.
            if (currentGroup.TID != null) {
                if (currentGroup.TID != "") {
                    presenter.getGroupMemberList(currentGroup.TID!!)
                }
            }
            // Glide loads the icon and caches the source data on disk. The large-image and
            // small-button layout is the same as after a picture is picked in onActivityResult.
            if (currentGroup.m_GROUP_ICON != null) {
                GlideApp.with(this)
                    .asBitmap()
                    .load(currentGroup.m_GROUP_ICON)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(object : BitmapImageViewTarget(image_large) {
                        override fun setResource(resource: Bitmap?) {
                            image_large.setImageBitmap(resource)
                            super.setResource(resource)
                        }
                    })
                image_large.visibility = View.VISIBLE
                add_image.visibility = View.GONE
                add_image_small.visibility = View.VISIBLE
            }
        } else {
            // In create mode, every known agent whose sECURITYKEY equals type_admin is preselected
            // as an admin, once.
            for (agent in User.getInstance().agentList) {
                if (agent.SECURITYKEY == User.getInstance().type_admin && !selectedAdmin.contains(agent)) {
                    selectedAdmin.add(agent)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // BIND_AUTO_CREATE starts the service if it is not running. The redraw then picks up
            // any change to the static lists made while another screen was on top.
            bindService(Intent(this@CreateGroupActivity.applicationContext, AgencyWebSocketService::class.java), mConnection, Context.BIND_AUTO_CREATE)
            loadMemberListComplete()
        } catch (e: Exception) {
            println("websk resume error = ${e.printStackTrace()}")
        }
    }

    override fun onBackPressed() {
        // Users who are neither the group admin nor a global admin leave at once; all others must
        // confirm leaving.
        if (currentGroup.m_IS_ADMIN != "Y" && User.getInstance().securityKey != User.getInstance().type_admin) {
            super.onBackPressed()
        } else {
            MaterialStyledDialog.Builder(this)
                .setTitle(resources.getString(R.string.group_cancel_edit_title))
                .setDescription("\n" + resources.getString(R.string.cancel_msg))
                .setHeaderColor(R.color.colorDarkBlue)
                .setIcon(R.drawable.alert)
                .setPositiveText(resources.getString(R.string.confirm))
                .setNegativeText(resources.getString(R.string.cancel))
                .withDialogAnimation(true)
                .withDivider(true) // with dialog divider
                .withDarkerOverlay(true)
                .onPositive(object : MaterialDialog.SingleButtonCallback {
                    override fun onClick(
                        dialog: MaterialDialog,
                        which: DialogAction
                    ) {
                        finish()
                    }

                })
                .show()
        }
    }

    /**
     * The header's height is 70% of the screen width, e.g. 1080 px wide gives 756 px. A missing or
     * unreadable "group" extra lands in the catch, giving a blank Group with isEdit false. When
     * the extra is present, the static lists are replaced by the group's lists and isEdit becomes
     * true. presenter.fillInForm runs after currentGroup and isEdit are set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_group)
        setSupportActionBar(toolbar)
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenWidth = displayMetrics.widthPixels
        val params = top.layoutParams
        params.height = (screenWidth * 0.7).toInt()
        presenter = GroupPresenterImpl(this)
        try {
            currentGroup = intent.getParcelableExtra("group") as Group
            selectedPeople = currentGroup.memberList
            selectedAdmin = currentGroup.adminList
            isEdit = true
        } catch (e: Exception) {
            currentGroup = Group()
        }
        presenter.fillInForm()
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
        }
        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowCustomEnabled(false)
        }
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The fields are locked unless the user is the group admin or is a global admin creating a
        // new group. E.g. a global admin editing a group where m_IS_ADMIN is not "Y" gets isEdit
        // true, so the form stays read-only. Image and contact-picking listeners are attached only
        // in the editable branch.
        if (currentGroup.m_IS_ADMIN != "Y" && (User.getInstance().securityKey != User.getInstance().type_admin || isEdit)) {
            group_name.setInputType(InputType.TYPE_NULL)
            group_desc.setInputType(InputType.TYPE_NULL)
        } else {
            // Opens the system document picker limited to openable images; a failure to start it
            // is ignored.
            add_image.setOnClickListener {
                val chooseFile = Intent(Intent.ACTION_OPEN_DOCUMENT)
                chooseFile.type = "image/*"
                chooseFile.addCategory(Intent.CATEGORY_OPENABLE)
                try {
                    startActivityForResult(
                        Intent.createChooser(chooseFile, "Select Picture"),
                        FILE_SELECT_CODE
                    )
                } catch (e: Exception) {

                }
            }
            add_image_small.setOnClickListener {
                val chooseFile = Intent(Intent.ACTION_OPEN_DOCUMENT)
                chooseFile.type = "image/*"
                chooseFile.addCategory(Intent.CATEGORY_OPENABLE)
                try {
                    startActivityForResult(
                        Intent.createChooser(chooseFile, "Select Picture"),
                        FILE_SELECT_CODE
                    )
                } catch (e: Exception) {

                }
            }

            // The admin picker differs from the member picker only by the isSelectAdmin flag.
            admin_group_line.setOnClickListener {
                val addNewLineIntent = Intent(this, ContactActivity::class.java)
                addNewLineIntent.putExtra("showSelf", true)
                addNewLineIntent.putExtra("isMultiple", true)
                addNewLineIntent.putExtra("isSelectAdmin", true)
                startActivity(addNewLineIntent)
            }

            group_line.setOnClickListener {
                val addNewLineIntent = Intent(this, ContactActivity::class.java)
                addNewLineIntent.putExtra("isMultiple", true)
                addNewLineIntent.putExtra("showSelf", true)
                startActivity(addNewLineIntent)
            }
        }

        // Both grids show three columns, and each adapter is built on the static list object it is
        // given here.
        adapter =
            ContactPersonAdapter(
                selectedPeople,
                this,
                true,
                false,
                null,
                false,
                false
            )
        val layoutManager = GridLayoutManager(this, 3)
        group_member_recycler_view.adapter = adapter
        group_member_recycler_view.layoutManager = layoutManager

        adminAdapter =
            ContactPersonAdapter(
                selectedAdmin,
                this,
                true,
                false,
                null,
                false,
                false
            )
        val layoutManager2 = GridLayoutManager(this, 3)
        admin_group_member_recycler_view.adapter = adminAdapter
        admin_group_member_recycler_view.layoutManager = layoutManager2
    }

    /**
     * Opens the content URI read-only through an asset file descriptor and decodes the image from
     * that descriptor.
     */
    @Throws(IOException::class)
    private fun getBitmap(selectedimg: Uri): Bitmap {
        val options = BitmapFactory.Options()
        options.inSampleSize = 3
        val fileDescriptor = contentResolver.openAssetFileDescriptor(selectedimg, "r")
        return BitmapFactory.decodeFileDescriptor(fileDescriptor!!.fileDescriptor, null, options)
    }

    /**
     * Reads the EXIF orientation from a second stream on the same URI. This runs only above API 23
     * because the InputStream constructor of android.media.ExifInterface needs API 24. Rotations
     * of 90, 180 and 270 and horizontal or vertical flips are handled; any other value returns the
     * bitmap unchanged.
     */
    @Throws(IOException::class)
    fun modifyOrientation(bitmap: Bitmap, uri: Uri, context: Context): Bitmap {
        var inputStream = context.contentResolver.openInputStream(uri)
        if (Build.VERSION.SDK_INT > 23) {
            val ei = ExifInterface(inputStream)
            when (ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> return rotate(bitmap, 90f)

                ExifInterface.ORIENTATION_ROTATE_180 -> return rotate(bitmap, 180f)

                ExifInterface.ORIENTATION_ROTATE_270 -> return rotate(bitmap, 270f)

                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> return flip(bitmap, true, false)

                ExifInterface.ORIENTATION_FLIP_VERTICAL -> return flip(bitmap, false, true)

                else -> return bitmap
            }
        }
        return bitmap
    }

    /**
     * Draws the whole bitmap through a rotation matrix with filtering on; for 90 or 270 degrees
     * the result's width and height are swapped.
     */
    fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * A scale of -1 on an axis mirrors the image along it, so flip(b, true, false) reverses left
     * and right.
     */
    fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
        val matrix = Matrix().apply { preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
    /**
     * Acts only on FILE_SELECT_CODE with RESULT_OK and non-null data. The upright bitmap is shown
     * and also compressed to JPEG at quality 50 for upload. An IOException is only logged, leaving
     * imageInByte and the preview as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_SELECT_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val uri = data!!.data
                try {
                    val bitmap = getBitmap(data!!.data)
                    val bmp = modifyOrientation(bitmap, uri, this)
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    bmp.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream)
                    imageInByte = byteArrayOutputStream.toByteArray()
                    byteArrayOutputStream.close()
                    image_large.setImageBitmap(bmp)
                    image_large.visibility = View.VISIBLE
                    add_image.visibility = View.GONE
                    add_image_small.visibility = View.VISIBLE
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflates the menu (with save) under the same rule that unlocks the form in onCreate:
        // group admin, or a global admin creating a group.
        if (currentGroup.m_IS_ADMIN == "Y" || (User.getInstance().securityKey == User.getInstance().type_admin && !isEdit)) {
            menuInflater.inflate(R.menu.event_detail_menu, menu)
        }
        return true
    }

    /**
     * Save validates first, then the interrupt flag stops duplicate sends, and isEdit picks update
     * over create. Every other item, including home/up, goes through onBackPressed and its
     * confirmation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_save -> {
                if (createGroupObject() && !interrupt) {
                    interrupt = true
                    if (!isEdit) {
                        presenter.createGroupToServer(currentGroup, imageInByte)
                    } else {
                        presenter.updateGroupToServer(currentGroup, imageInByte)
                    }
                }
            }
            else -> onBackPressed()
        }
        return true
    }

    /**
     * Static lists shared by every instance of this screen, which outlive the activity until
     * onDestroy clears them.
     */
    companion object {
        var selectedPeople: ArrayList<Agent> = ArrayList<Agent>()
        var selectedAdmin: ArrayList<Agent> = ArrayList<Agent>()
    }
}
