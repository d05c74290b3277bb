/*
 * Calling this function object resumes its continuation with the given value as a success.
 */
package com.valdarix.fling.repository.firebase

import kotlinx.coroutines.CancellableContinuation

class FollowAuthorResumer<T>(
    private val continuation: CancellableContinuation<T>
): (T) -> Unit {
    override fun invoke(result: T) {
        continuation.resumeWith(kotlin.Result.success(result))
    }
}
