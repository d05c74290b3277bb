package com.valdarix.fling

import android.app.Application
import com.google.firebase.firestore.FirebaseFirestore
import com.valdarix.fling.feature.localdbsync.LocalDbSync
import com.valdarix.fling.utils.isMainProcess
import dagger.hilt.android.HiltAndroidApp
import java.io.File
import java.util.Locale
import javax.inject.Inject

@HiltAndroidApp(Application::class)
class FlingApp : Hilt_FlingApp() {
    @Inject
    lateinit var localDbSync: LocalDbSync

    override fun onCreate() {
        // The content store's documents: the stand-in reads them from the user's data folder (README "Content store").
        FirebaseFirestore.documentsFile = File(FlingParams.dataDir(this), "content_store.json")
        super.onCreate()
        if (isMainProcess()) localDbSync.keepSyncing(Locale.getDefault().language)
    }
}
