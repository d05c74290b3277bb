package com.valdarix.fling

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class FlingApp : Hilt_FlingApp()
