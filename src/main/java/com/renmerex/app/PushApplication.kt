/*
 * Initializes the push client each time the application process starts.
 */
package com.renmerex.app

import android.app.Application

class PushApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PushProvider.initialize(this)
    }
}
