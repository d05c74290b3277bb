/*
 * Declares a profiler class that only holds the remote config it is given.
 */
package com.valdarix.fling.utils

import com.valdarix.fling.domain.manager.FlingRemoteConfig

class CheckPointProfiler(private val remoteConfig: FlingRemoteConfig)
