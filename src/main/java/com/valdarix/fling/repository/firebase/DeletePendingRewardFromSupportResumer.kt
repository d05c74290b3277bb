package com.valdarix.fling.repository.firebase

import kotlinx.coroutines.CancellableContinuation

/**
 * Turns a one-shot callback into a coroutine resume; invoke at most once.
 */
class DeletePendingRewardFromSupportResumer<T>(
    private val continuation: CancellableContinuation<T>
): (T) -> Unit {
    override fun invoke(p1: T) {
        continuation.resumeWith(kotlin.Result.success(p1))
    }
}
