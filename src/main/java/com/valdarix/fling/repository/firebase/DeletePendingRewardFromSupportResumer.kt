/*
 * Invoking this callback resumes the wrapped continuation successfully with the value it is
 * handed, never with an error.
 */
package com.valdarix.fling.repository.firebase

import kotlinx.coroutines.CancellableContinuation

class DeletePendingRewardFromSupportResumer<T>(
    private val continuation: CancellableContinuation<T>
): (T) -> Unit {
    override fun invoke(result: T) {
        continuation.resumeWith(kotlin.Result.success(result))
    }
}
