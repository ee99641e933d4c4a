package com.elvovik.manage.agency.session

import com.elvovik.manage.agency.AppTest
import com.elvovik.manage.agency.MainActivity
import com.elvovik.manage.agency.SetupActivity
import com.elvovik.manage.agency.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    @Test
    fun seededUserReachesMainActivity() {
        assertTrue(signIn() is MainActivity)
    }

    @Test
    fun userWithoutPictureGoesToSetup() {
        assertTrue(signIn("eric", "eric123") is SetupActivity)
    }
}
