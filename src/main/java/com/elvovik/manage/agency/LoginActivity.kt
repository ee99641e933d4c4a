package com.elvovik.manage.agency

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.TabLayout
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import com.elvovik.manage.agency.impl.LoginPresenterImpl
import com.elvovik.manage.agency.interfaces.LoginPresenter
import com.elvovik.manage.agency.interfaces.LoginView
import com.elvovik.manage.agency.model.User

import kotlinx.android.synthetic.main.activity_login.*

import ninja.sakib.pultusorm.core.PultusORM

// Activity that asks for company code, email and password
class LoginActivity : BaseActivity(), LoginView {

    private lateinit var presenter: LoginPresenter
    private lateinit var prefs: SharedPreferences

    private var isSignIn = true

    override fun resentPasswordComplete() {
        Toast.makeText(this, resources.getString(R.string.new_pw_sent), Toast.LENGTH_LONG).show()
    }

    override fun hideProgressBar() {
        login_form.visibility = View.VISIBLE
        progress_bar.visibility = View.GONE
    }

    override fun showProgressBar(){
        login_form.visibility = View.GONE
        progress_bar.visibility = View.VISIBLE
    }

    override fun invalidEmail(){
        email.error = resources.getString(R.string.invalid_email)
    }

    override fun invalidPasswor() {
        password.error = resources.getString(R.string.invalid_password)
    }

    override fun loginFailed() {
        hideProgressBar()
        invalidEmail()
        invalidPasswor()
        Toast.makeText(this, resources.getString(R.string.failed_to_login), Toast.LENGTH_LONG).show()
    }

    override fun onResume() {
        super.onResume()
        // load shared preference
        company_code.setText(prefs.getString("company_code", ""))
        email.setText(prefs.getString("email", ""))
        password.setText(prefs.getString("password", ""))
        // check if user is already logged in
        if(prefs.getBoolean("login", false)){
            // if yes, log in again with the stored details
            goLogin()
        }
    }

    // user successfully login
    override fun loginSuccess(){
        // check of user need to go through setup first
        // if user has no profile pic, user has not been setup
        val intent = if(User.getInstance().profileImageUrl.isEmpty()){
            Intent(this, SetupActivity::class.java)
        }
        else{
            Intent(this, MainActivity::class.java)
        }
        // passing variables to do further actions in notification detail screen
        if(getIntent().getStringExtra("not_id") != null) {
            intent.putExtra("not_id", getIntent().getStringExtra("not_id"))
        }

        if(getIntent().getStringExtra("not_is_group") != null) {
            intent.putExtra("not_is_group", getIntent().getStringExtra("not_is_group"))
        }

        if(getIntent().getBooleanExtra("go_to_schedule", false)) {
            intent.putExtra("go_to_schedule", true)
        }

        if(getIntent().getBooleanExtra("go_to_event", false)) {
            intent.putExtra("go_to_event", true)
        }

        if(getIntent().getBooleanExtra("go_to_task", false)) {
            intent.putExtra("go_to_task", true)
        }

        if(getIntent().getBooleanExtra("go_to_poll", false)) {
            intent.putExtra("go_to_poll", true)
        }

        if(getIntent().getStringExtra("reference_id") != null) {
            intent.putExtra("reference_id", getIntent().getStringExtra("reference_id"))
        }

        startActivity(intent)
        overridePendingTransition(0, 0)
        this.finish()
    }

    // login action
    private fun goLogin(){
        // hide soft keyboard
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        // get email and password from input box
        // trim away any space
        val loginAddress = email.text.toString().trim()
        val pw = password.text.toString().trim()
        val code = company_code.text.toString().trim()
        // check if input is valid
        presenter.checkLoginInfo(loginAddress, pw, code)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // get shared preference
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // initiate database
        val pathToStoreDB = applicationContext.filesDir.absolutePath
        val orm = PultusORM("test.db", pathToStoreDB)
        presenter = LoginPresenterImpl(this, prefs, orm)
        // listen to tab selection
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab?) {
                // reset views on tab selection
                // if request password is selected, hide the password text box
                if (tab != null && tab.position == 1) {
                    isSignIn = false
                    password.visibility = View.GONE
                    password.text.clear()
                    email_sign_in_button.text = resources.getString(R.string.request_password)
                }
                else{
                    isSignIn = true
                    password.visibility = View.VISIBLE
                    email_sign_in_button.text = resources.getString(R.string.common_signin_button_text)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })

        qr_sign_in.setOnClickListener {
            // user want to login by qr code
            val newActivity = Intent(this, LoginQRcodeActivity::class.java)
            startActivity(newActivity)
        }

        // listen for login button click
        email_sign_in_button.setOnClickListener {
            // hide the keyboard
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
            // normal login action
            if (isSignIn) {
                val loginAddress = email.text.toString()
                val pw = password.text.toString()
                val code = company_code.text.toString()
                presenter.checkLoginInfo(loginAddress, pw, code)
            }
            // request for new password action
            else {
                val loginAddress = email.text.toString()
                val code = company_code.text.toString()
                presenter.requestPassword(loginAddress, code)
            }
        }
        // listen for enter button on keyboard hit
        password.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, _ ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_GO) {
                goLogin()
                handled = true
            }
            handled
        })
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
