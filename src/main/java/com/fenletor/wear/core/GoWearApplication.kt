/*
 * Sets up process-wide state at launch: a static application context, a started logger thread, a
 * logcat adapter and a crash hook. Crashes are logged, then passed on to the previous default
 * handler.
 */
package com.fenletor.wear.core

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.HandlerThread
import android.support.multidex.MultiDex
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

class GoWearApplication : Application(), Thread.UncaughtExceptionHandler {

    companion object {

        @JvmStatic
        lateinit var appContext: Context

        /**
         * The logger HandlerThread
         */
        val mLoggerHandlerThread = HandlerThread("goWearLogger")


        @JvmStatic
        private fun configLogger() {
            Logger.addLogAdapter(AndroidLogAdapter())
        }
    }

    // Handler that was installed before this application replaced it
    private val uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    override fun onCreate() {
        super.onCreate()

        // Reading appContext before this assignment throws, because it is lateinit.
        appContext = applicationContext

        // The thread lives in the companion and is shared, and starting a Thread twice throws
        // IllegalThreadStateException.
        if (mLoggerHandlerThread.state == Thread.State.NEW) mLoggerHandlerThread.start()

        configLogger()

        Thread.setDefaultUncaughtExceptionHandler(this)

        Logger.v("App has launched")
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // From API 21 the runtime loads multiple dex files itself.
        if (Build.VERSION.SDK_INT < 21) {
            MultiDex.install(this)
        }
    }

    override fun uncaughtException(t: Thread?, e: Throwable?) {
        Logger.e(e, "CRASH LOG")
        // Delegating keeps the platform's normal crash handling after logging.
        uncaughtExceptionHandler.uncaughtException(t, e)
    }
}
