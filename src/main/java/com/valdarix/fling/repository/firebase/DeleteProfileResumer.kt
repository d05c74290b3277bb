/*
 * Invoking this callback resumes the wrapped continuation successfully with whatever value it
 * receives.
 */
package com.valdarix.fling.repository.firebase

import kotlinx.coroutines.CancellableContinuation

class DeleteProfileResumer<T>(
    private val continuation: CancellableContinuation<T>
): (T) -> Unit {
    override fun invoke(result: T) {
        continuation.resumeWith(kotlin.Result.success(result))
    }
}
