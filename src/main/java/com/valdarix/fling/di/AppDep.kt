/*
 * Hilt module that builds app-wide singletons once per SingletonComponent. Dagger creates them in
 * dependency order. The shared-preferences-backed AppLocalStorage feeds AppResources,
 * DailyChallengeManager and AttributionManager. FlingRemoteConfig, built from AbTests, feeds the
 * profiler and attribution. The download provider assembles a Media3 cache and DownloadManager
 * that share one database provider, and hands both to UnifiedDownloadManager.
 */
package com.valdarix.fling.di

import android.content.Context

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager

import com.valdarix.fling.FlingParams
import com.valdarix.fling.abtest.AbTests
import com.valdarix.fling.analytics.AttributionManager
import com.valdarix.fling.analytics.FlingAnalytics
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.domain.data.AppResources
import com.valdarix.fling.domain.manager.DailyChallengeManager
import com.valdarix.fling.domain.manager.FlingRemoteConfig
import com.valdarix.fling.domain.usecase.CoinTransactionUseCase
import com.valdarix.fling.feature.billing.RevenueCatRepository
import com.valdarix.fling.feature.cdn.ContentUriResolver
import com.valdarix.fling.feature.download.UnifiedDownloadManager
import com.valdarix.fling.localdb.AssetFlingLocalDb
import com.valdarix.fling.localdb.FlingLocalDb
import com.valdarix.fling.repository.api.FlingBackendApiService
import com.valdarix.fling.utils.CheckPointProfiler

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.concurrent.Executor

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
class AppDep {

    @Provides
    @Singleton
    fun provideAppLocalStorage(@ApplicationContext context: Context): AppLocalStorage {
        // The preferences file name and private mode decide where stored values live. Renaming the
        // file would start from an empty store and leave earlier data unread.
        return AppLocalStorage(context.getSharedPreferences("appStorage", Context.MODE_PRIVATE))
    }

    @Provides
    @Singleton
    fun provideAppResources(
        @ApplicationContext context: Context,
        localStorage: AppLocalStorage
    ): AppResources {
        return AppResources(context, localStorage)
    }

    /**
     * The CoinTransactionUseCase comes from another module in the graph and is passed straight
     * into the manager.
     */
    @Provides
    @Singleton
    fun provideDailyChallengeManager(
        localStorage: AppLocalStorage,
        crystalTransactionUseCase: CoinTransactionUseCase
    ): DailyChallengeManager = DailyChallengeManager(localStorage, crystalTransactionUseCase)

    /**
     * The remote config depends only on AbTests, so any A/B assignment changes reach every
     * consumer of this single instance.
     */
    @Provides
    @Singleton
    fun provideFlingRemoteConfig(
        abTests: AbTests
    ): FlingRemoteConfig {
        return FlingRemoteConfig(
            abTests
        )
    }

    @Provides
    @Singleton
    fun provideFlingBackendApiService(@ApplicationContext context: Context): FlingBackendApiService {
        // The backend base URL is fixed here, so every consumer of this singleton talks to the
        // same host.
        return FlingBackendApiService(context, "https://backend.example")
    }

    @Provides
    @Singleton
    fun provideProfiler(remoteConfig: FlingRemoteConfig): CheckPointProfiler {
        return CheckPointProfiler(remoteConfig)
    }

    @OptIn(UnstableApi::class)
    @Provides
    @Singleton
    fun provideUnifiedDownloadManager(
        @ApplicationContext context: Context,
        contentUriResolver: ContentUriResolver
    ): UnifiedDownloadManager {
        // One database provider is shared by the cache index and the download index, so both
        // record state in the same database.
        val databaseProvider: DatabaseProvider = StandaloneDatabaseProvider(context)
        val downloadDirectory = UnifiedDownloadManager.getDownloadDirectory(context)
        // NoOpCacheEvictor never removes entries on its own, so downloaded media stays on disk
        // until something removes it explicitly. SimpleCache locks its directory, and the
        // singleton scope keeps this to a single instance per process.
        val cache = SimpleCache(downloadDirectory, NoOpCacheEvictor(), databaseProvider)

        val downloadManager = DownloadManager(
            context,
            databaseProvider,
            cache,
            DefaultHttpDataSource.Factory(),
            Executor(Runnable::run)
        )
        // The same cache instance goes to UnifiedDownloadManager, so it reads exactly what the
        // download manager writes.
        return UnifiedDownloadManager(context, contentUriResolver, downloadManager, cache)
    }

    @Provides
    @Singleton
    fun provideLocalDb(
        @ApplicationContext context: Context,
        analytics: FlingAnalytics
    ): FlingLocalDb {
        // Binds FlingLocalDb to the asset-backed implementation at the configured path, which also
        // receives analytics.
        return AssetFlingLocalDb(context, analytics, FlingParams.localDbPath)
    }

    @Provides
    @Singleton
    fun provideAttributionManager(
        @ApplicationContext context: Context,
        analytics: FlingAnalytics,
        appLocalStorage: AppLocalStorage,
        revenueCatRepository: RevenueCatRepository,
        remoteConfig: FlingRemoteConfig
    ): AttributionManager {
        // The remote config and RevenueCat repository arrive as the singletons provided elsewhere
        // in the graph.
        return AttributionManager(context, analytics, appLocalStorage, revenueCatRepository, remoteConfig)
    }

}
