package com.valdarix.fling.repository.firebase

import kotlinx.coroutines.CancellableContinuation

/**
 * Bridges a result callback to the suspended caller; call invoke once.
 */
class LoadBookmarksResumer<T>(
    private val continuation: CancellableContinuation<T>
): (T) -> Unit {
    override fun invoke(p1: T) {
        continuation.resumeWith(kotlin.Result.success(p1))
    }
}
