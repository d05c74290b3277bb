/*
 * Invoking this callback resumes the stored continuation successfully, handing the received value
 * to the suspended caller.
 */
package com.valdarix.fling.repository.firebase

import kotlinx.coroutines.CancellableContinuation

class LoadBookmarksResumer<T>(
    private val continuation: CancellableContinuation<T>
): (T) -> Unit {
    override fun invoke(result: T) {
        continuation.resumeWith(kotlin.Result.success(result))
    }
}
