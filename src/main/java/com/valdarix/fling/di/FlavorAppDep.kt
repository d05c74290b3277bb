/*
 * Hilt module that supplies the InternalAdUseCase as a single MoonLit implementation per
 * SingletonComponent.
 */
package com.valdarix.fling.di

import com.valdarix.fling.ads.InternalAdUseCase
import com.valdarix.fling.domain.data.AppLocalStorage
import com.valdarix.fling.feature.internalad.MoonLitInternalAdUseCase

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
class FlavorAppDep {
    @Provides
    @Singleton
    fun provideInternalAdUseCase(appLocalStorage: AppLocalStorage): InternalAdUseCase {
        return MoonLitInternalAdUseCase(appLocalStorage)
    }
}
