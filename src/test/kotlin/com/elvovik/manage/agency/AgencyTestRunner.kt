package com.elvovik.manage.agency

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric, the app's host here, with the server stand-in (stubs/server) running beside it: the
 * server's classes stay outside the sandbox, so every test class talks to one server.
 */
class AgencyTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        agencyserver.Server.startOnce()
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("agencyserver")
            .build()
}
