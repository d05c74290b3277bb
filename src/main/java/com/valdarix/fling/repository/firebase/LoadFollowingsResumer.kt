/*
 * Calling this callback resumes the wrapped continuation with the supplied value as a success.
 */
package com.valdarix.fling.repository.firebase

import kotlinx.coroutines.CancellableContinuation

class LoadFollowingsResumer<T>(
    private val continuation: CancellableContinuation<T>
) : (T) -> Unit {
    override fun invoke(result: T) {
        continuation.resumeWith(kotlin.Result.success(result))
    }
}
