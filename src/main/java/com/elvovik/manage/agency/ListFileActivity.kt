/*
 * Shows a directory's files in two tabs, loads them through a presenter chosen by the directory
 * type, and uploads documents or pictures the user picks. onCreate reads the directory and chat
 * flag from the intent into companion state, builds the two-page pager and wires the picker
 * buttons. onResume then asks the presenter for the file list every time the screen returns. The
 * presenter reports back through the view callbacks, which toggle the progress bars; loadComplete
 * also swaps between the empty layout and the tabs using the shared photoList and documentList.
 * Picked files are read fully into memory and sent as parallel byte and name lists in one upload
 * call.
 */
package com.elvovik.manage.agency

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.support.design.widget.TabLayout
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.elvovik.manage.agency.adapter.ViewPagerAdapter
import com.elvovik.manage.agency.impl.FilePresenterImpl
import com.elvovik.manage.agency.interfaces.FileCRUDView
import com.elvovik.manage.agency.interfaces.FilePresenter
import com.elvovik.manage.agency.model.Directory
import com.elvovik.manage.agency.model.File
import com.elvovik.manage.agency.model.User
import kotlinx.android.synthetic.main.activity_list_file.*
import java.io.IOException

class ListFileActivity: BaseActivity(), FileCRUDView {

    /**
     * Companion fields are shared by every instance of this activity and outlive it;
     * currentDirectory is a lateinit, so onCreate must assign it before onResume reads it.
     */
    companion object {
        lateinit var currentDirectory: Directory
        val photoList = ArrayList<File>()
        val documentList = ArrayList<File>()
        var fromChat = false
    }

    /**
     * byteArrayList and fileNameList are parallel, so index i of each describes the same picked
     * file.
     */
    private val byteArrayList = ArrayList<ByteArray>()
    private val fileNameList = ArrayList<String>()

    private val PHOTO_SELECT = 1
    /**
     * onActivityResult treats any request code other than DOCUMENT_SELECT (0) as a picture, so
     * PHOTO_SELECT (1) maps to type "P".
     */
    private var DOCUMENT_SELECT = 0

    private lateinit var presenter: FilePresenter

    override fun uploadComplete() {
        try {
            horizon_progress_bar.visibility = View.GONE
        } catch (e: Exception) {

        }
    }

    override fun uploadFiles() {
        horizon_progress_bar.visibility = View.VISIBLE
    }

    override fun uploading(progress: Int) {
        horizon_progress_bar.progress = progress
    }

    override fun loadComplete() {
        try {
            // The empty layout appears only when both lists are empty; one photo and no documents
            // still shows the tabs.
            if (photoList.size <=0 && documentList.size <=0) {
                empty_layout.visibility = View.VISIBLE
                tabs.visibility = View.GONE
                view_pager.visibility = View.GONE
            }
            else {
                empty_layout.visibility = View.GONE
                tabs.visibility = View.VISIBLE
                view_pager.visibility = View.VISIBLE
            }
        } catch (e: Exception) {

        }

        val fragmentList = supportFragmentManager.fragments

        for (fragment in fragmentList) {
            // Each fragment's onResume is called directly, outside the normal lifecycle, after the
            // visibility has been updated.
            fragment.onResume() //onResume is a fragment method
        }

        progress_bar.visibility = View.GONE
    }

    override fun startLoading() {
        progress_bar.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()

        // For example, DIRECT fetches the chat list with true, and GROUP opened from a chat
        // fetches it with false. GROUP opened elsewhere, and every other type, uses the plain
        // directory list.
        if (currentDirectory.M_TYPE == "DIRECT")
            presenter.getChatFileList(currentDirectory.TID, true)
        else if (currentDirectory.M_TYPE == "GROUP" && fromChat)
            presenter.getChatFileList(currentDirectory.TID, false)
        else
            presenter.getFileList(currentDirectory.TID)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_file)
        setSupportActionBar(toolbar)

        presenter = FilePresenterImpl(this, null)

        try {
            // If reading the extras throws, for example when no directory was passed, the catch
            // falls back to an empty Directory so currentDirectory is still initialized.
            currentDirectory = intent.getParcelableExtra("directory")

            fromChat = intent.getBooleanExtra("fromChat", false)
        }
        catch (e: Exception) {
            fromChat = false
            currentDirectory = Directory()
        }

        toolbar_title.text = currentDirectory.M_TITLE

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowCustomEnabled(false)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // A limit of 2 with a two-page adapter keeps both tab fragments retained while either one
        // is shown.
        view_pager.offscreenPageLimit = 2
        val adapter = ViewPagerAdapter(supportFragmentManager, this, 2)
        view_pager.adapter = adapter
        tabs.tabGravity =  TabLayout.GRAVITY_FILL
        tabs.tabMode = TabLayout.MODE_FIXED
        tabs.setupWithViewPager(view_pager)

        // Each picker hides the add panel and allows several files to be selected; the chosen
        // request code later decides the upload type.
        stat_1_layout.setOnClickListener {
            more_frame.visibility = View.GONE
            val intent = Intent()
            intent.type = "application/*"
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            intent.action = Intent.ACTION_GET_CONTENT

            startActivityForResult(Intent.createChooser(intent, "Select Document"), DOCUMENT_SELECT)
        }

        stat_3_layout.setOnClickListener {
            more_frame.visibility = View.GONE
            val intent = Intent()
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            intent.action = Intent.ACTION_GET_CONTENT

            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PHOTO_SELECT)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.clear()

        // When the screen is opened from a chat, the menu stays empty, so there is no add action.
        if (intent.getBooleanExtra("fromChat", false))
            return true

        // The add action appears only for admins or for EVENT directories.
        if (User.getInstance().securityKey == User.getInstance().type_admin || currentDirectory.M_TYPE == "EVENT") {
            menuInflater.inflate(R.menu.add_item_menu, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The add item toggles the picker panel; any other item, including the up arrow,
            // finishes the activity.
            R.id.action_add_item -> more_frame.visibility = if (more_frame.isShown) View.GONE else View.VISIBLE
            else -> finish()
        }

        return true
    }

    @Throws(IOException::class)
    private fun readByteFromUri(uri: Uri) : ByteArray {
        val fileInputStream = contentResolver.openInputStream(uri)
        // readBytes loads the whole file into memory, so each picked file is held entirely as a
        // byte array until the lists are cleared.
        val byteArray = fileInputStream!!.readBytes()

        fileInputStream.close()

        return byteArray
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both lists are cleared first so that files from an earlier selection are never uploaded
        // again.
        fileNameList.clear()
        byteArrayList.clear()

        try {
            // "D" for documents, "P" for pictures
            var type = ""
            if (requestCode == DOCUMENT_SELECT) {
                type = "D"
            }
            else {
                type = "P"
            }

            if (resultCode == Activity.RESULT_OK && data != null) {
                // A single pick arrives in data.data and several picks arrive in clipData; if
                // data.data is set, clipData is never read.
                if (data.data != null) {

                    val uri = data.data

                    val cursor = contentResolver.query(uri, null, null, null, null)
                    cursor!!.moveToFirst()

                    byteArrayList.add(readByteFromUri(uri))

                    // The display name is added right after its bytes, which keeps the two lists
                    // index-aligned.
                    fileNameList.add(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)))

                    cursor.close()

                    presenter.uploadFileToServer(
                        byteArrayList,
                        fileNameList,
                        type,
                        currentDirectory.TID,
                        "",
                        "add"
                    )
                }
                else {
                    if (data.clipData != null) {
                        val mClipData = data.clipData

                        // Each item's bytes and name are collected first, then the whole batch
                        // goes to the presenter in one call.
                        for (i in 0 until mClipData.itemCount) {
                            val item = mClipData.getItemAt(i)
                            val uri = item.uri

                            val cursor = contentResolver.query(uri, null, null, null, null)
                            cursor!!.moveToFirst()

                            byteArrayList.add(readByteFromUri(uri))

                            fileNameList.add(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)))

                            cursor.close()
                        }

                        presenter.uploadFileToServer(
                            byteArrayList,
                            fileNameList,
                            type,
                            currentDirectory.TID,
                            "",
                            "add"
                        )

                    }
                }
            }
        } catch (e: Exception) {

        }


        // super runs after the handling, even when an exception inside the try was swallowed.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing the lists drops the held byte arrays when the activity is destroyed.
        byteArrayList.clear()
        fileNameList.clear()
    }
}
