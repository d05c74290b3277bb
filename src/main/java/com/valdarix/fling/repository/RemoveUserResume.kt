/*
 * Adapts a coroutine continuation to a one-argument callback that resumes it successfully with
 * whatever value it receives.
 */
package com.valdarix.fling.repository

import kotlinx.coroutines.CancellableContinuation

class RemoveUserResume(private val continuation: CancellableContinuation<Any?>):
    Function1<Any?, Any> {
    override fun invoke(result : Any?) : Unit {
        continuation.resumeWith(Result.success(result))
    }
}
