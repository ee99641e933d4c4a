/*
 * Builds the rows of a navigation drawer menu from a list of integer codes, giving each row an
 * icon, a label and a click action. Most codes swap the activity's content area for a section
 * fragment after clearing the fragment back stack. One code opens a chat screen with a chatbot
 * agent. Another posts the current user's session to a server and then launches a separate
 * installed app with the returned credentials, or opens its store page if that app is missing.
 * Each tap ends by closing the drawer.
 */
package com.elvovik.manage.agency.adapter

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.elvovik.manage.agency.ChattingActivity
import com.elvovik.manage.agency.R
import com.elvovik.manage.agency.fragment.ChatFragment
import com.elvovik.manage.agency.fragment.EventFragment
import com.elvovik.manage.agency.fragment.GroupFragment
import com.elvovik.manage.agency.fragment.NewFileFragment
import com.elvovik.manage.agency.fragment.NewLandingFragment
import com.elvovik.manage.agency.fragment.PollFragment
import com.elvovik.manage.agency.fragment.TaskFragment
import com.elvovik.manage.agency.fragment.UserManageFragment
import com.elvovik.manage.agency.model.User

import org.json.JSONObject

/**
 * Each entry of list is a menu code from 0 to 9, and its position sets the row order. The fragment
 * actions cast context to AppCompatActivity, so this adapter must be built with an activity
 * context or those taps throw ClassCastException.
 */
class NavBarAdapter (private var list: ArrayList<Int>, private var context: Context, private val drawer: DrawerLayout): RecyclerView.Adapter<NavBarAdapter.ViewHolder>() {

    /**
     * Looks up the label, icon and clickable container once per inflated row so that binding does
     * not repeat findViewById.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        var text:TextView = itemView.findViewById(R.id.text)
        var image:ImageView = itemView.findViewById(R.id.icon)
        var view:ConstraintLayout = itemView.findViewById(R.id.container)
    }
    /**
     * attachToRoot is false because RecyclerView attaches the row itself; passing parent still
     * lets the layout's root params apply.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): NavBarAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.nav_bar_list_item, parent, false)
        return NavBarAdapter.ViewHolder(view)
    }

    /**
     * Sets the icon, label and listener for every bind, because RecyclerView reuses holders and a
     * recycled row still carries the previous code's listener until it is replaced.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // MULTIPLY blends each icon pixel with the primary colour, tinting the drawable in place
        // of its original colours.
        holder.image.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY)
        // A code outside 0 to 9 matches no branch, so that row keeps whatever its holder last
        // showed.
        when (list[position]) {
            // home
            0 -> {
                holder.image.setImageResource(R.drawable.icon_side_home)
                holder.text.text = context.resources.getString(R.string.home)
                // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack
                // entry, so Back from the new section leaves the activity instead of returning to
                // earlier sections; the replace is not added to the back stack either.
                holder.view.setOnClickListener {
                    (context as AppCompatActivity).supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    (context as AppCompatActivity).supportFragmentManager.beginTransaction().replace( R.id.inner_layout, NewLandingFragment.newInstance())
                            .commit()
                    drawer.closeDrawers()
                }
            }

            // chat
            1 -> {
                holder.image.setImageResource(R.drawable.icon_side_chat)
                holder.text.text = context.resources.getString(R.string.chat)
                // The replaced fragment is tagged "chat" so it can be found later with
                // findFragmentByTag.
                holder.view.setOnClickListener {
                    (context as AppCompatActivity).supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    (context as AppCompatActivity).supportFragmentManager.beginTransaction().replace( R.id.inner_layout, ChatFragment.newInstance(),"chat")
                        .commit()
                    drawer.closeDrawers()
                }
            }

            // poll
            2 -> {
                holder.image.setImageResource(R.drawable.icon_side_poll)
                holder.text.text = context.resources.getString(R.string.poll)
                holder.view.setOnClickListener {
                    (context as AppCompatActivity).supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    (context as AppCompatActivity).supportFragmentManager.beginTransaction().replace( R.id.inner_layout, PollFragment.newInstance())
                        .commit()
                    drawer.closeDrawers()
                }
            }

            // event
            3 -> {
                holder.image.setImageResource(R.drawable.icon_side_event)
                holder.text.text = context.resources.getString(R.string.event)
                holder.view.setOnClickListener {
                    (context as AppCompatActivity).supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    (context as AppCompatActivity).supportFragmentManager.beginTransaction().replace( R.id.inner_layout, EventFragment.newInstance())
                        .commit()
                    drawer.closeDrawers()
                }
            }

            // group
            4 -> {
                holder.image.setImageResource(R.drawable.icon_side_group)
                holder.text.text = context.resources.getString(R.string.group)
                holder.view.setOnClickListener {
                    (context as AppCompatActivity).supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    (context as AppCompatActivity).supportFragmentManager.beginTransaction().replace( R.id.inner_layout, GroupFragment.newInstance())
                        .commit()
                    drawer.closeDrawers()
                }
            }

            // file
            5 -> {
                holder.image.setImageResource(R.drawable.icon_side_file)
                holder.text.text = context.resources.getString(R.string.file)
                // The replaced fragment is tagged "newfile" so it can be found later with
                // findFragmentByTag.
                holder.view.setOnClickListener {
                    (context as AppCompatActivity).supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    (context as AppCompatActivity).supportFragmentManager.beginTransaction().replace( R.id.inner_layout, NewFileFragment.newInstance(), "newfile")
                        .commit()
                    drawer.closeDrawers()
                }
            }

            // AI chatbot
            6 -> {
                holder.image.setImageResource(R.drawable.icon_side_aibot)
                holder.text.text = context.resources.getString(R.string.ai)
                holder.view.setOnClickListener {
                    // Matches USERKEY against "chatbot" while ignoring case, so "ChatBot" also
                    // qualifies. The first match in agentList wins, and it is sent to the chat
                    // screen as a one-to-one conversation.
                    val isAgent = User.getInstance().agentList.find {
                        it.USERKEY.equals("chatbot", true)
                    }
                    if (isAgent != null) {
                        val intent = Intent(context, ChattingActivity::class.java)
                        intent.putExtra("isGroupChat", false)
                        val agent = User.getInstance().agentList.find { agents ->
                            agents.USERKEY.equals("chatbot", true)
                        }
                        intent.putExtra("agent", agent)
                        context.startActivity(intent)
                    } else {
                        // When the user's agent list has no chatbot entry, a short toast appears
                        // and no screen opens.
                        Toast.makeText(context, context.resources.getString(R.string.chatbot_not_ready), Toast.LENGTH_SHORT).show()
                    }
                    // The drawer closes at once, without waiting for the activity to start.
                    drawer.closeDrawers()
                }
            }

            // tax
            7 -> {
                holder.image.setImageResource(R.drawable.icon_side_tax)
                holder.text.text = context.resources.getString(R.string.tax)
                holder.view.setOnClickListener {
                    // The request below runs asynchronously, so the drawer closes before any
                    // response arrives.
                    getAppetaxLogin()
                    drawer.closeDrawers()
                }
            }

            // task
            8 -> {
                holder.image.setImageResource(R.drawable.icon_side_task)
                holder.text.text = context.resources.getString(R.string.task)
                holder.view.setOnClickListener {
                    (context as AppCompatActivity).supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    (context as AppCompatActivity).supportFragmentManager.beginTransaction().replace( R.id.inner_layout, TaskFragment.newInstance())
                        .commit()
                    drawer.closeDrawers()
                }
            }

            // user management
            9 -> {
                holder.image.setImageResource(R.drawable.icon_manage_blue)
                holder.text.text = context.resources.getString(R.string.user_management)
                holder.view.setOnClickListener {
                    (context as AppCompatActivity).supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    (context as AppCompatActivity).supportFragmentManager.beginTransaction().replace( R.id.inner_layout, UserManageFragment.newInstance())
                        .commit()
                    drawer.closeDrawers()
                }
            }
        }
    }

    /**
     * Every code in list becomes one row, duplicates included.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Posts the user's company code, username and session token as a JSON body, then decides from
     * the reply whether to ask for a new login or open the external app. Transport failures go to
     * User.showRequestFailed. Nothing is returned, so every outcome is handled inside the
     * callback.
     */
    private fun getAppetaxLogin(){
        val requestBody = JSONObject()
        requestBody.put("company_id", User.getInstance().companyCode)
        requestBody.put("login_id", User.getInstance().username)
        requestBody.put("token", User.getInstance().token)
        requestBody.put("login_type", "TEAMSHARK_AGENCY")

        Fuel.post("https://server.example/servlet/TMS_LoginAppetax")
            .body(requestBody.toString())
            .responseString { _, _, result ->
                when (result) {
                    is Result.Failure -> { User.showRequestFailed(context) }
                    is Result.Success -> {
                        // the response carries an "Invalid_Token" key when the session has expired
                        var isTokenInvalid = false
                        // JSONObject.get throws when the key is missing, so the flag becomes true
                        // only when "Invalid_Token" is present, whatever its value. A body that is
                        // not JSON also throws here and leaves the flag false.
                        try {
                            val jsonObject = JSONObject(result.get())
                            jsonObject.get("Invalid_Token")
                            isTokenInvalid = true
                        } catch (e: Exception) {
                        }
                        if (isTokenInvalid) {
                            User.showRequestLoginDialog(context)
                        } else {
                            // getLaunchIntentForPackage returns null when the package is not
                            // installed or has no launcher activity, and that null case leads to
                            // the store branch.
                            val intent = context.packageManager.getLaunchIntentForPackage("elvovik.manage.taxird2")
                            if (intent != null) {
                                // NEW_TASK is needed to start an activity from a context that may
                                // not be an activity. CLEAR_TASK starts the target app in a fresh
                                // task, dropping any screens it already had open.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

                                try {
                                    // The field is compared as text, so only the exact string "Y"
                                    // passes; a boolean true gives "true" and falls to the else
                                    // branch. For example,
                                    // {"AppToAppetaxSuccess":"Y","email":"a","password":"b"}
                                    // passes "a" and "b" as extras.
                                    if (JSONObject(result.get()).get("AppToAppetaxSuccess").toString() == "Y") {
                                        intent.putExtra("go_to_add_expense", true)
                                        intent.putExtra("shark_username", JSONObject(result.get()).get("email").toString())
                                        intent.putExtra("shark_password", JSONObject(result.get()).get("password").toString())
                                    }
                                    // otherwise open the app without credentials
                                    else {
                                        // go_to_add_expense stays true here as well, so the target
                                        // app still opens at that screen, just with empty username
                                        // and password.
                                        intent.putExtra("go_to_add_expense", true)
                                        intent.putExtra("shark_username", "")
                                        intent.putExtra("shark_password", "")
                                    }
                                } catch (e: Exception) {
                                    // an answer that is not JSON or lacks these keys ends like a failed request
                                    User.showRequestFailed(context)
                                    return@responseString
                                }
                                context.startActivity(intent)
                            } else {
                                // Opens the store listing through a market details URI. If no app
                                // can handle that URI, the exception is swallowed and the tap
                                // shows nothing.
                                try {
                                    val myIntent = Intent(Intent.ACTION_VIEW)
                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    myIntent.data =
                                        Uri.parse("market://details?id=elvovik.manage.taxird2")
                                    context.startActivity(myIntent)
                                } catch (E: Exception) {
                                }
                            }
                        }
                    }
                }
            }
    }
}
