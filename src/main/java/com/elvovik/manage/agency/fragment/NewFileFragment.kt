/*
 * Lists the folders, documents and pictures under one parent id, filters them by tab, and drives
 * adding, editing and deleting through a NewFilePresenter. An integer status field holds the
 * current mode: 0 idle, 1 new folder, 2 new documents, 3 new pictures, and 4 to 6 for editing a
 * folder, document or picture. hideShowNewLayout reads status to show the matching input panel,
 * and the confirm button reads it to choose the presenter call. Picked files arrive in
 * onActivityResult, which fills parallel byte and name lists. Under a parent id they are uploaded
 * at once; at top level they wait for groups and confirm. Selected groups sit in a
 * companion-object list that outlives each instance.
 */
package com.elvovik.manage.agency.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.eyalbira.loadingdots.LoadingDots
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.adapter.NewFileAdapter
import com.elvovik.manage.agency.helper.AnimationHelper
import com.elvovik.manage.agency.impl.NewFilePresenterImpl
import com.elvovik.manage.agency.interfaces.BaseView
import com.elvovik.manage.agency.interfaces.NewFilePresenter
import com.elvovik.manage.agency.model.Group
import com.elvovik.manage.agency.model.NewFile
import com.elvovik.manage.agency.model.User

/**
 * Gets edit and delete requests from NewFileAdapter rows and cancel from MainActivity. The
 * presenter reports progress back through startLoading and loadComplete.
 */
class NewFileFragment : BaseFragment(), BaseView, NewFileAdapter.callback, MainActivity.callback {




    /**
     * These are the request codes for the document and picture pickers. onActivityResult never
     * checks requestCode; it uses status to tell documents from pictures.
     */
    private var DOCUMENT_SELECT = 0
    private val PHOTO_SELECT = 1
    /**
     * Holds the TID of the item being edited and is sent as the target id in modify calls. It is
     * empty while adding.
     */
    private var editingId = ""
    private var status = 0
    /**
     * The same list instance is passed to both the presenter and the adapter. The presenter fills
     * it, so loadComplete only has to notify the adapter.
     */
    private val list: ArrayList<NewFile> = ArrayList()
    private lateinit var adapter: NewFileAdapter
    private lateinit var rView: RecyclerView
    private lateinit var presenter: NewFilePresenter
    /**
     * Holds the parent id from the "parentId" argument. Empty means top level, where the group row
     * is shown and picked files wait for confirm instead of uploading at once.
     */
    private var currentId = ""
    /**
     * Parallel to fileNameList: index i holds the bytes of the file whose display name is at index
     * i.
     */
    private val byteArrayList = ArrayList<ByteArray>()
    private val fileNameList = ArrayList<String>()

    /**
     * Returns to idle, clears every pending input and collapses the panel. Any exception is
     * swallowed, for example when the view is already gone.
     */
    override fun cancel() {
        try {
            status = 0
            clearALl()
            AnimationHelper.collapse(view!!.findViewById<FrameLayout>(R.id.new_layout))
        } catch (e: Exception) {

        }

    }
    companion object {
        /**
         * Lives in the companion object, so it survives fragment replacement and new instances.
         * onResume shows its size, and clearALl and onDestroy empty it.
         */
        var selectedGroupList: ArrayList<Group> = ArrayList()
        fun newInstance(): NewFileFragment{
            return NewFileFragment()
        }
    }
    /**
     * Chooses the edit mode from the item's category: "F" gives 4, "D" gives 5, and anything else
     * gives 6. So an item with category "P" gets status 6, and confirm sends "modify" with
     * category "P". Every edit shows the name field, prefilled with M_TYPE_DESC.
     */
    override fun handleEditClick(folder: NewFile) {
        try{
            AnimationHelper.expandUpward(view!!.findViewById(R.id.new_layout), context)
            editingId = folder.TID
            status = when (folder.m_TYPE_CATE){
                "F" ->{
                    4
                }
                "D" ->{
                    5
                }
                else ->{
                    6
                }
            }

            // The counter shows the size of the item's own groupIdList, while confirm sends
            // whatever selectedGroupList currently holds.
            view!!.findViewById<TextView>(R.id.no_of_grp).text = folder.groupIdList.size.toString()
            view!!.findViewById<EditText>(R.id.new_folder_name).setText(folder.M_TYPE_DESC)
            view!!.findViewById<LinearLayout>(R.id.folder_fields).visibility = View.VISIBLE
            view!!.findViewById<LinearLayout>(R.id.file_fields).visibility = View.GONE
        }catch (e: Exception){
        }
    }

    /**
     * Asks for confirmation, then sends "delete". A folder goes through the folder call with an
     * empty group list and an empty name. Any other item goes through the file call with three
     * empty lists and its own category.
     */
    override fun handleDeleteClick(folder: NewFile) {
        try{
            MaterialStyledDialog.Builder(context)
                    .setTitle("${resources.getString(R.string.delete)} - ${folder.M_TYPE_DESC}")
                    .setHeaderColor(R.color.colorDarkBlue)
                    .setIcon(R.drawable.alert)
                    .setPositiveText(resources.getString(R.string.confirm))
                    .setNegativeText(resources.getString(R.string.cancel))
                    .withDialogAnimation(true)
                    .withDivider(true)
                    .withDarkerOverlay(true)
                    .onPositive(object :  MaterialDialog.SingleButtonCallback{
                        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                            if (folder.m_TYPE_CATE == "F"){
                                presenter.CRUDNewFolderToServer(ArrayList(), currentId,"delete", activity!!, folder.TID, "")
                            }else{
                                presenter.CRUDNewFileToServer(ArrayList(), ArrayList(), ArrayList(), folder.m_TYPE_CATE, currentId,"delete", activity!!, folder.TID)
                            }
                        }
                    })
                    .show()
        }catch (e: Exception){

        }

    }

    /**
     * Maps status to panels. Status 2 and 3 show the file fields with the picked-file count, and 1
     * and 4 to 6 show the folder name field. With anim true the panel animates; with false its
     * visibility is set directly, which is how onResume restores it.
     */
    private fun hideShowNewLayout(anim: Boolean){

        val newLayout = view?.findViewById<FrameLayout>(R.id.new_layout)
        val fileField = view?.findViewById<LinearLayout>(R.id.file_fields)
        val folderField = view?.findViewById<LinearLayout>(R.id.folder_fields)
        val grouField = view?.findViewById<LinearLayout>(R.id.group_fields)
        try {
            when(this.status){
                0 ->{
                    if (anim){
                        AnimationHelper.collapse(newLayout!!)
                    } else {
                        newLayout!!.visibility = View.GONE
                    }
                }
                2 ->{// select document
                    folderField?.visibility = View.GONE
                    fileField?.visibility = View.VISIBLE
                    if (anim){
                        AnimationHelper.expandUpward(newLayout, context)
                    }
                        else {
                        newLayout?.visibility = View.VISIBLE
                    }
                }
                3 ->{
                    folderField?.visibility = View.GONE
                    fileField?.visibility = View.VISIBLE
                    if (anim){
                        AnimationHelper.expandUpward(newLayout, context)
                    }
                    else {
                        newLayout?.visibility = View.VISIBLE
                    }
                }
                1, 4, 5, 6 ->{
                    folderField?.visibility = View.VISIBLE
                    fileField?.visibility = View.GONE
                    if (anim){
                        AnimationHelper.expandUpward(newLayout, context)
                    } else {
                        newLayout?.visibility = View.VISIBLE
                    }
                }

            }
            // Group selection is offered only at top level, where currentId is empty.
            if (currentId == ""){
                grouField?.visibility = View.VISIBLE
            } else {
                grouField?.visibility = View.GONE
            }
        }catch (e: Exception){
        }
    }

    /**
     * Hides the activity-wide progress bar and refreshes the rows. The empty view depends on
     * adapter.listFiltered, so a tab filter with no matches shows it even when list has items.
     */
    override fun loadComplete() {
        try{
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.GONE
            adapter.notifyDataSetChanged()
            if (adapter.listFiltered.size > 0){
                view?.findViewById<ConstraintLayout>(R.id.empty_layout)?.visibility = View.GONE
            } else {
                view?.findViewById<ConstraintLayout>(R.id.empty_layout)?.visibility = View.VISIBLE
            }
        } catch (e: Exception){
        }
    }

    override fun startLoading() {
        try{
            activity!!.findViewById<LoadingDots>(R.id.progress_bar).visibility = View.VISIBLE
        }catch (e: Exception){
        }
    }

    /**
     * Runs on first show and again on return from SelectGroupFragment or a picker, so the list is
     * reloaded each time and both counters are redrawn. This refreshes the group count after
     * groups were chosen.
     */
    override fun onResume() {
        super.onResume()
        presenter.getNewFileList(currentId)
        hideShowNewLayout(false)
        view?.findViewById<TextView>(R.id.no_of_file)?.text = fileNameList.size.toString()
        view?.findViewById<TextView>(R.id.no_of_grp)?.text = selectedGroupList.size.toString()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_new_file, container, false)
        setHasOptionsMenu(true)
        var title = resources.getString(R.string.file)
        setUpToolbar(title)
        // The presenter and the adapter below must share this list, so it is created before either
        // of them.
        presenter = NewFilePresenterImpl(this, list)
        arguments?.let {
            currentId = it.getString("parentId", "")
        }
        adapter = NewFileAdapter(list, context!!, rootView.findViewById(R.id.empty_layout), this)
        rView = rootView.findViewById(R.id.new_file_recycler_view)
        rView.adapter = adapter
        rView.layoutManager = LinearLayoutManager(getContext())
        // Tab positions map to filter keys: 0 gives an empty string (all items), 1 gives "F", 2
        // gives "D" and 3 gives "P".
        rootView.findViewById<TabLayout>(R.id.individual).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
            override fun onTabSelected(tab: TabLayout.Tab?) {
                when(tab?.position){
                    0 ->{// all
                        adapter.filter.filter("")
                    }
                    1 ->{// folders
                        adapter.filter.filter("F")
                    }
                    2 ->{ // document
                        adapter.filter.filter("D")
                    }
                    3 ->{// picture
                        adapter.filter.filter("P")
                    }
                }
            }


        })
        // A no-op click listener makes this view clickable, so taps on it are consumed instead of
        // reaching the views beneath.
        rootView.findViewById<ConstraintLayout>(R.id.blank).setOnClickListener {  }
        // Opens group selection with invokeFrom 4 in inner_layout. It is added to the back stack,
        // so Back returns here and onResume updates the group count.
        rootView.findViewById<RelativeLayout>(R.id.show_group).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                var fragment = SelectGroupFragment.newInstance()
                var bundle = Bundle()
                bundle.putInt("invokeFrom", 4)
                fragment.arguments = bundle
                (context as AppCompatActivity).supportFragmentManager
                        .beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                        .replace(R.id.inner_layout, fragment).addToBackStack(null).commit()
            }

        })

        // Hides the panel at once, then sends the request that status selects; status 0 sends
        // nothing. Afterwards status goes back to 0, but the lists are not cleared until the next
        // clearALl.
        rootView.findViewById<TextView>(R.id.file_confirm).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                rootView.findViewById<FrameLayout>(R.id.new_layout).visibility = View.GONE
                when(status){
                    1 ->{// folder
                        presenter.CRUDNewFolderToServer(selectedGroupList, currentId,"add", activity!!, "",
                                rootView.findViewById<EditText>(R.id.new_folder_name).text.toString())
                    }
                    2 ->{// doc
                        presenter.CRUDNewFileToServer(byteArrayList, fileNameList, selectedGroupList,"D", currentId, "add", activity!!, "")
                    }
                    3 ->{// pic
                        presenter.CRUDNewFileToServer(byteArrayList, fileNameList, selectedGroupList, "P", currentId, "add", activity!!, "")
                    }
                    4 ->{// edit Folder
                        presenter.CRUDNewFolderToServer(selectedGroupList,currentId, "modify", activity!!, editingId,
                                rootView.findViewById<EditText>(R.id.new_folder_name).text.toString())
                    }
                    5 ->{// edit doc
                        // A rename carries the new name as the only element of fileNameList, with
                        // no bytes. For example, renaming to "report.pdf" sends ["report.pdf"] and
                        // an empty byte list.
                        fileNameList.clear()
                        fileNameList.add(rootView.findViewById<EditText>(R.id.new_folder_name).text.toString())
                        presenter.CRUDNewFileToServer(ArrayList(), fileNameList, selectedGroupList,"D", currentId, "modify", activity!!, editingId)
                    }
                    6 ->{// edit picture
                        fileNameList.clear()
                        fileNameList.add(rootView.findViewById<EditText>(R.id.new_folder_name).text.toString())
                        presenter.CRUDNewFileToServer(ArrayList(), fileNameList, selectedGroupList,"P", currentId, "modify", activity!!, editingId)
                    }
                }
                status = 0
            }

        })
        rootView.findViewById<TextView>(R.id.file_cancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                cancel()
            }

        })
        setupUpload(rootView)
        return rootView
    }

    /**
     * Clears editingId, the picked files, the selected groups, the name box and both counters. It
     * leaves status alone, so every caller sets status before calling it.
     */
    @SuppressLint("SetTextI18n")
    private fun clearALl(){
        editingId = ""
        fileNameList.clear()
        byteArrayList.clear()
        selectedGroupList.clear()
        view?.findViewById<EditText>(R.id.new_folder_name)?.setText("")
        view?.findViewById<TextView>(R.id.no_of_file)?.text = fileNameList.size.toString()
        view?.findViewById<TextView>(R.id.no_of_grp)?.text = selectedGroupList.size.toString()
    }

    /**
     * Wires the three entries of the more_frame menu. Each sets status, clears old input and hides
     * the menu. The folder entry opens the panel directly. For documents and pictures the panel is
     * shown later by onResume, after the picker returns, through hideShowNewLayout(false) while
     * status is still 2 or 3.
     */
    private fun setupUpload(rootView: View){
        rootView.findViewById<LinearLayout>(R.id.folder_upload).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                status = 1
                clearALl()
                rootView.findViewById<FrameLayout>(R.id.more_frame).visibility = View.GONE
                hideShowNewLayout(true)
            }

        })
        rootView.findViewById<LinearLayout>(R.id.document_upload).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                status = 2
                clearALl()
                rootView.findViewById<FrameLayout>(R.id.more_frame).visibility = View.GONE
                val intent = Intent()
                // Multiple selection is allowed. onActivityResult therefore handles both a single
                // uri in data and several items in clipData.
                intent.type = "application/*"
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                intent.action = Intent.ACTION_GET_CONTENT
                // let the user pick the files through a chooser
                startActivityForResult(Intent.createChooser(intent, "Select Document"), DOCUMENT_SELECT)
            }

        })
        rootView.findViewById<LinearLayout>(R.id.pic_upload).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                status = 3
                clearALl()
                rootView.findViewById<FrameLayout>(R.id.more_frame).visibility = View.GONE
                val intent = Intent()
                intent.type = "image/*"
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                intent.action = Intent.ACTION_GET_CONTENT
                // let the user pick the files through a chooser
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), PHOTO_SELECT)

            }

        })
    }

    /**
     * The add action appears only when the user's securityKey equals type_admin.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        menu?.clear()
        if (User.getInstance().securityKey == User.getInstance().type_admin)
            inflater?.inflate(R.menu.add_item_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }
    /**
     * Toggles the upload menu. isShown is also false when an ancestor is hidden, in which case
     * this call makes the menu visible.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_add_item){
            val moreFrame = view!!.findViewById<FrameLayout>(R.id.more_frame)
            if (!(moreFrame.isShown)){
                moreFrame.visibility = View.VISIBLE
            } else {
                moreFrame.visibility = View.GONE
            }
        }
        return super.onOptionsItemSelected(item)
    }
    /**
     * Empties the shared group list so the next instance starts without stale groups.
     */
    override fun onDestroy() {
        super.onDestroy()
        selectedGroupList.clear()
    }
    /**
     * Clears both lists before reading, so each pick replaces the earlier one. A cancelled or
     * empty result resets status to 0, and onResume then hides the panel. An exception is
     * swallowed and can leave the lists partly filled.
     */
    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        fileNameList.clear()
        byteArrayList.clear()
        try{
            if (resultCode == Activity.RESULT_OK && data != null){
                // A single pick comes back in data.data; a multiple pick comes in clipData.
                if (data.data != null){
                    val uri = data.data!!
                    //it means it is a single selection
                    val cursor = context!!.contentResolver.query(uri, null, null, null, null)!!
                    cursor.moveToFirst()
                    byteArrayList.add(readByteFromUri(uri))
                    fileNameList.add(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
                    cursor.close()
                    // At top level only the count is updated, and the upload waits for groups and
                    // confirm. Under a parent it is sent now with an empty group list, and status
                    // 0 makes onResume hide the panel.
                    if (currentId == ""){
                        view?.findViewById<TextView>(R.id.no_of_file)?.text = fileNameList.size.toString()
                    } else{
                        if (status == 2){
                            presenter.CRUDNewFileToServer(byteArrayList, fileNameList, ArrayList(), "D", currentId, "add", activity!!, "")
                        }else{
                            presenter.CRUDNewFileToServer(byteArrayList, fileNameList, ArrayList(), "P", currentId, "add", activity!!, "")

                        }
                        status = 0
                    }

                }
                else if (data.clipData != null) {
                    val mClipData = data.clipData!!
                    val cout = mClipData.itemCount
                    // Each iteration adds exactly one byte array and one name, keeping the lists
                    // aligned. For example, picking three images leaves both lists at size 3, and
                    // the counter shows 3.
                    for (i in 0 until cout) {
                        // multiple selection
                        val item = mClipData.getItemAt(i)
                        val uri = item.uri
                        val cursor = context!!.contentResolver.query(uri, null, null, null, null)!!
                        cursor.moveToFirst()
                        byteArrayList.add(readByteFromUri(uri))
                        fileNameList.add(cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
                        fileNameList.forEach {
                            println(it)
                        }
                        cursor.close()
                    }
                    if (currentId == ""){
                        view?.findViewById<TextView>(R.id.no_of_file)?.text = fileNameList.size.toString()
                    } else{
                        if (status == 2){
                            presenter.CRUDNewFileToServer(byteArrayList, fileNameList, ArrayList(), "D", currentId, "add", activity!!, "")
                        }else{
                            presenter.CRUDNewFileToServer(byteArrayList, fileNameList, ArrayList(), "P", currentId, "add", activity!!, "")

                        }
                        status = 0
                    }

                }
            } else{
                status = 0
            }

        } catch(e: Exception){
        }
    }

    /**
     * Reads the whole stream into memory. Every picked file stays held in byteArrayList until the
     * lists are cleared.
     */
    private fun readByteFromUri(uri: Uri) : ByteArray{

        val inputStream = context!!.contentResolver.openInputStream(uri)
        val bytes = inputStream!!.readBytes()
        inputStream.close()
        return bytes
    }
}
