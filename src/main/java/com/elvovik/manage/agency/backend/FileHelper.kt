/*
 * Downloads a remote file into the public Downloads folder and hands it to an outside viewer app.
 * It also fetches one event, poll or task by id from the agency backend and opens its detail
 * screen. Each method first shows a dialog the user cannot cancel, then starts an asynchronous
 * Fuel request, and dismisses that dialog in the response callback before reporting an error,
 * asking for login, or starting an activity. The three open methods work the same way: they read
 * credentials from the User singleton, replace the headers of the shared FuelManager, and switch
 * to the login dialog if the reply has an Invalid_Token key. Otherwise they pass on the first item
 * of the returned list, or show a "nothing found" alert if the list is empty.
 */
package com.elvovik.manage.agency.backend

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Environment
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import android.widget.TextView
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elvovik.manage.agency.EventDetailActivity
import com.elvovik.manage.agency.PollDetailActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.TaskDetailActivity
import com.elvovik.manage.agency.model.Event
import com.elvovik.manage.agency.model.Poll
import com.elvovik.manage.agency.model.Task
import com.elvovik.manage.agency.model.User
import org.json.JSONObject
import java.io.File

/**
 * Holds no state of its own, so calls may overlap. The one thing they share is
 * FuelManager.instance, whose base headers the open methods overwrite.
 */
object FileHelper {
    /**
     * The dialog must be showing before the download starts, because the progress callback looks
     * up its progress bar through alertDialog.findViewById.
     */
    fun openFile(context: Context, fileLocation: String, fileName: String) {
        val alertDialog = AlertDialog.Builder(context).setCancelable(false).create()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        alertDialog.setView(inflater.inflate(R.layout.layout_dialog_downloading, null))
        alertDialog.show()
        val saveName = if (fileName.isEmpty()) {
            fileLocation.substring(fileLocation.lastIndexOf('/') + 1)
        } else {
            fileName
        }
        val targetFile = downloadTarget(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), saveName)
        // Fuel asks destination for the file to write. Returning the precomputed targetFile means
        // the same File is later given to FileProvider.
        Fuel.download(fileLocation)
                .destination({ _, _ ->
                    targetFile
                })
                .progress { readBytes, totalBytes ->
                    val pb = alertDialog.findViewById<ProgressBar>(R.id.progress)
                    // Multiplying by 1F makes this a float division: 512 of 2048 bytes gives 0.25
                    // * 100 = 25. With totalBytes 0 the quotient is Infinity or NaN, which toInt
                    // turns into Int.MAX_VALUE or 0.
                    pb?.progress = (readBytes / (totalBytes * 1F) * 100).toInt()
                }
                .response { _, response, result ->
                    // A failed download is reported and nothing is opened.
                    if (result is Result.Failure) {
                        // The dialog is dismissed first so that it does not stay on screen behind
                        // the failure message.
                        alertDialog.dismiss()
                        User.showRequestFailed(context)
                        return@response
                    }
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The file is shared as a content URI, not a file path. The authority must
                    // match a FileProvider declared in the manifest, and the file must lie under
                    // one of its configured paths, or getUriForFile throws
                    // IllegalArgumentException.
                    val downloadedFileUri = FileProvider.getUriForFile(
                            context,
                            "com.elvovik.manage.agency.fileprovider"
                            , targetFile)
                    var type: String? = null
                    // The extension comes from the save name, not the URL. For example,
                    // "report.pdf" gives "pdf", which MimeTypeMap maps to "application/pdf".
                    val extension = MimeTypeMap.getFileExtensionFromUrl(saveName)
                    if (extension != null) {
                        val mime = MimeTypeMap.getSingleton()
                        type = mime.getMimeTypeFromExtension(extension)
                    }
                    // handle non-existent mime-type
                    if (type == null) {
                        // With a wildcard type, ACTION_VIEW can still resolve, to apps that accept
                        // any type.
                        type = "*/*"
                    }
                    intent.setDataAndType(downloadedFileUri, type)

                    // Plain assignment clears any earlier flags before the two additions.
                    // NO_HISTORY keeps the viewer out of the back stack, NEW_TASK allows starting
                    // from a context that is not an Activity, and GRANT_READ_URI_PERMISSION lets
                    // the viewer read the content URI.
                    intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // startActivity can throw, for example ActivityNotFoundException when no app
                    // handles the type. The dialog is dismissed before the call, so it is gone
                    // either way, and the error is only printed.
                    try {
                        alertDialog.dismiss()

                        context.startActivity(intent)
                    } catch (e: Throwable) {
                        println("e = ${e.printStackTrace()}")
                    }
                }
    }

    /**
     * Resolves name under baseDir but keeps the result inside baseDir. Comparing canonical paths
     * resolves "..", "." and symbolic links. The trailing separator stops a sibling directory
     * whose name starts with baseDir's name from passing the prefix test. For example, "../x.pdf"
     * resolves outside baseDir, so the fallback returns baseDir/x.pdf.
     */
    private fun downloadTarget(baseDir: File, name: String): File {
        val target = File(baseDir, name)
        val basePath = baseDir.canonicalPath + File.separator
        return if (target.canonicalPath.startsWith(basePath)) {
            target
        } else {
            // File(name).name drops every directory part, so "a/b/c.txt" becomes "c.txt".
            File(baseDir, File(name).name)
        }
    }

    /**
     * Fetches one event by eventId and opens EventDetailActivity with it. The success path casts
     * context to AppCompatActivity, so callers must pass an activity of that type.
     */
    fun openEvent(context: Context, eventId: String) {
        // Credentials are read from User.getInstance() when this method is called, so they must
        // already be set. phone_type is sent empty.
        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("agent_key", User.getInstance().username)
        json.put("token", User.getInstance().token)
        json.put("phone_type", "")
        json.put("event_id", eventId)

        // The dialog cannot be cancelled, so it stays up while the request runs. Every branch of
        // the callback dismisses it.
        val builder = AlertDialog.Builder(context).setCancelable(false).create()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_dialog_downloading, null)
        builder.setView(view)
        val textView = view.findViewById<TextView>(R.id.downloading)
        textView?.text = "\uD83D\uDD04" + context.resources.getString(R.string.loading)
        val pb = view.findViewById<ProgressBar>(R.id.progress)
        // This request reports no byte counts, so the bar spins instead of filling.
        pb?.isIndeterminate = true
        builder.show()

        // This replaces the base headers of the shared FuelManager instance, so the Content-Type
        // also applies to later Fuel requests made through it. The body sent is the JSON text
        // itself.
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")
        Fuel.post("https://x.agency-backend.example/servlet/AMS_GetSpecifyEvent")
                .body(json.toString())
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            builder.dismiss()
                            User.showRequestFailed(context)
                        }
                        is Result.Success -> {
                            // This local shadows the Result with its String payload.
                            val result = result.get()
                            // The flag starts true and any exception clears it. JSONObject.get
                            // throws when the key is missing, and the constructor throws when the
                            // body is not JSON. So only a parsable object containing
                            // Invalid_Token, whatever its value, leads to the login dialog.
                            var hasInvalidToken = true
                            try {
                                JSONObject(result).get("Invalid_Token")
                            } catch (e: Exception) {
                                hasInvalidToken = false
                            }
                            if (hasInvalidToken) {
                                builder.dismiss()
                                User.showRequestLoginDialog(context)
                            } else {
                                builder.dismiss()

                                // get returns the raw JSON value. toString turns it back into text
                                // so Gson can parse it.
                                val eventJsonArray = JSONObject(result).get("event_list")
                                // The anonymous TypeToken subclass keeps ArrayList<Event>
                                // available at runtime, so Gson builds Event objects instead of
                                // generic maps.
                                val typeToken = object : TypeToken<ArrayList<Event>>() {}.type
                                val list = Gson().fromJson<ArrayList<Event>>(eventJsonArray.toString(), typeToken)
                                if (list.isNotEmpty()) {
                                    // Only the first entry is used, even if the backend returns
                                    // several.
                                    val event = list[0]
                                    val intent = Intent(context, EventDetailActivity::class.java)
                                    intent.putExtra("event", event)
                                    (context as AppCompatActivity).startActivity(intent)
                                } else {
                                    // This new local shadows the loading dialog, which has already
                                    // been dismissed.
                                    val builder = AlertDialog.Builder(context)
                                            .setView(R.layout.alert_dialog_layout)
                                            .setCancelable(false)
                                            .create()
                                    // A transparent window background lets the custom layout draw
                                    // its own shape. window is available because create() has
                                    // already run.
                                    builder.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                                    // Views inside a dialog are only found once its content is
                                    // installed during show, so the texts and the OK handler are
                                    // set in the show listener.
                                    builder.setOnShowListener {
                                        builder.findViewById<TextView>(R.id.alert_title)?.text = context.resources.getString(R.string.no_event)
                                        builder.findViewById<TextView>(R.id.alert_msg)?.text = context.resources.getString(R.string.contact_admin)
                                        builder.findViewById<TextView>(R.id.ok)?.setOnClickListener {
                                            builder.dismiss()
                                        }
                                    }
                                    builder.show()
                                }
                            }
                        }
                    }
                }

    }

    /**
     * Same flow as openEvent, for polls. It sends poll_id, reads "poll_list", and opens
     * PollDetailActivity with the first Poll or shows the no_poll alert.
     */
    fun openPoll(context: Context, pollId: String) {
        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("agent_key", User.getInstance().username)
        json.put("token", User.getInstance().token)
        json.put("phone_type", "")
        json.put("poll_id", pollId)

        val builder = AlertDialog.Builder(context).setCancelable(false).create()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_dialog_downloading, null)
        builder.setView(view)
        val textView = view.findViewById<TextView>(R.id.downloading)
        textView?.text = "\uD83D\uDD04" + context.resources.getString(R.string.loading)
        val pb = view.findViewById<ProgressBar>(R.id.progress)
        pb?.isIndeterminate = true
        builder.show()

        // Replaces the shared FuelManager headers again, exactly as openEvent does.
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")
        Fuel.post("https://x.agency-backend.example/servlet/AMS_GetSpecifyPoll")
                .body(json.toString())
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            builder.dismiss()
                            User.showRequestFailed(context)
                        }
                        is Result.Success -> {
                            val result = result.get()
                            // Same token test: the flag ends true only when the body parses and
                            // contains Invalid_Token.
                            var hasInvalidToken = true
                            try {
                                JSONObject(result).get("Invalid_Token")
                            } catch (e: Exception) {
                                hasInvalidToken = false
                            }
                            if (hasInvalidToken) {
                                builder.dismiss()
                                User.showRequestLoginDialog(context)
                            } else {
                                builder.dismiss()

                                // The poll list is read under its own key. A missing key throws
                                // here, outside the earlier try.
                                val pollJsonArray = JSONObject(result).get("poll_list")
                                val typeToken = object : TypeToken<ArrayList<Poll>>() {}.type
                                // The TypeToken captures ArrayList<Poll> so each element becomes a
                                // Poll.
                                val list = Gson().fromJson<ArrayList<Poll>>(pollJsonArray.toString(), typeToken)
                                if (list.isNotEmpty()) {
                                    val poll = list[0]
                                    val intent = Intent(context, PollDetailActivity::class.java)
                                    // The first Poll is passed under the extra key "poll".
                                    intent.putExtra("poll", poll)
                                    (context as AppCompatActivity).startActivity(intent)
                                } else {
                                    val builder = AlertDialog.Builder(context)
                                            .setView(R.layout.alert_dialog_layout)
                                            .setCancelable(false)
                                            .create()
                                    builder.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                                    builder.setOnShowListener {
                                        // The no_poll title is the only text that differs from the
                                        // event and task alerts.
                                        builder.findViewById<TextView>(R.id.alert_title)?.text = context.resources.getString(R.string.no_poll)
                                        builder.findViewById<TextView>(R.id.alert_msg)?.text = context.resources.getString(R.string.contact_admin)
                                        builder.findViewById<TextView>(R.id.ok)?.setOnClickListener {
                                            builder.dismiss()
                                        }
                                    }
                                    builder.show()
                                }
                            }
                        }
                    }
                }

    }

    /**
     * Same flow for tasks, but the body has no phone_type field. It reads "task_list" and opens
     * TaskDetailActivity, or shows the no_task alert when the list is empty.
     */
    fun openTask(context: Context, taskId: String) {
        val json = JSONObject()
        json.put("company_id", User.getInstance().companyCode)
        json.put("agent_key", User.getInstance().username)
        json.put("token", User.getInstance().token)
        json.put("task_id", taskId)

        val builder = AlertDialog.Builder(context).setCancelable(false).create()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_dialog_downloading, null)
        builder.setView(view)
        val textView = view.findViewById<TextView>(R.id.downloading)
        textView?.text = "\uD83D\uDD04" + context.resources.getString(R.string.loading)
        val pb = view.findViewById<ProgressBar>(R.id.progress)
        pb?.isIndeterminate = true
        builder.show()

        // The shared headers are overwritten here too, before the task request is sent.
        FuelManager.instance.baseHeaders = mapOf("Content-Type" to "application/x-www-form-urlencoded; charset=utf-8")
        Fuel.post("https://x.agency-backend.example/servlet/AMS_GetSpecifyTask")
                .body(json.toString())
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            builder.dismiss()
                            User.showRequestFailed(context)
                        }
                        is Result.Success -> {
                            val result = result.get()
                            // As in the other two methods, any parse failure or missing key leaves
                            // this false.
                            var hasInvalidToken = true
                            try {
                                JSONObject(result).get("Invalid_Token")
                            } catch (e: Exception) {
                                hasInvalidToken = false
                            }
                            if (hasInvalidToken) {
                                builder.dismiss()
                                User.showRequestLoginDialog(context)
                            } else {
                                builder.dismiss()

                                val taskJsonArray = JSONObject(result).get("task_list")
                                val typeToken = object : TypeToken<ArrayList<Task>>() {}.type
                                // Gson builds Task objects from the re-serialized array text.
                                val list = Gson().fromJson<ArrayList<Task>>(taskJsonArray.toString(), typeToken)
                                if (list.isNotEmpty()) {
                                    val task = list[0]
                                    val intent = Intent(context, TaskDetailActivity::class.java)
                                    // The first Task is passed under the extra key "task".
                                    intent.putExtra("task", task)
                                    (context as AppCompatActivity).startActivity(intent)
                                } else {
                                    val builder = AlertDialog.Builder(context)
                                            .setView(R.layout.alert_dialog_layout)
                                            .setCancelable(false)
                                            .create()
                                    // Transparent background, as in the event and poll alerts.
                                    builder.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                                    builder.setOnShowListener {
                                        builder.findViewById<TextView>(R.id.alert_title)?.text = context.resources.getString(R.string.no_task)
                                        builder.findViewById<TextView>(R.id.alert_msg)?.text = context.resources.getString(R.string.contact_admin)
                                        builder.findViewById<TextView>(R.id.ok)?.setOnClickListener {
                                            builder.dismiss()
                                        }
                                    }
                                    // Showing the alert triggers the listener above, which fills
                                    // in the no_task text and makes OK dismiss the alert.
                                    builder.show()
                                }
                            }
                        }
                    }
                }
    }

}
