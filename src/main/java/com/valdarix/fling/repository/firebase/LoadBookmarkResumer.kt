/*
 * Passing a value to this callback resumes the held continuation successfully with that value.
 */
package com.valdarix.fling.repository.firebase

import kotlinx.coroutines.CancellableContinuation

class LoadBookmarkResumer<T>(
    private val continuation: CancellableContinuation<T>
): (T) -> Unit {
    override fun invoke(result: T) {
        continuation.resumeWith(kotlin.Result.success(result))
    }
}
