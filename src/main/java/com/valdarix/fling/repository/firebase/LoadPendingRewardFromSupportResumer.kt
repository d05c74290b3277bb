/*
 * Invoking this callback resumes the wrapped continuation successfully with the value it receives,
 * never with an exception.
 */
package com.valdarix.fling.repository.firebase

import kotlinx.coroutines.CancellableContinuation

class LoadPendingRewardFromSupportResumer<T>(
    private val continuation: CancellableContinuation<T>
): (T) -> Unit {
    override fun invoke(result: T) {
        continuation.resumeWith(kotlin.Result.success(result))
    }
}
