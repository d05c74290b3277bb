/*
 * Bridges Firestore callbacks into coroutines. Snapshot listeners on a document or a query become
 * callback flows that emit each snapshot they receive and remove the listener once collection
 * stops. A Task is awaited by suspending the caller until one of its success, failure or cancel
 * listeners resumes it.
 */
package com.valdarix.fling.repository.utils

import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import java.util.concurrent.Executor
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The task listeners are all registered with this executor, so their callbacks run on IO
 * dispatcher threads.
 */
val firebaseCallbackExecutor: Executor = Dispatchers.IO.asExecutor()

fun DocumentReference.snapshotAsFlow(): Flow<DocumentSnapshot> = callbackFlow {
    val listenerRegistration = addSnapshotListener { value, error ->
        if (error != null) {
            // An error closes the flow with that exception, so the collector sees it thrown.
            close(error)
        }
        if (value == null) {
            close()
        } else {
            trySend(value)
        }
    }
    // Keeps the producer open until the collector cancels or the flow closes, then detaches the
    // snapshot listener.
    awaitClose { listenerRegistration.remove() }
}

fun Query.snapshotAsFlow(): Flow<QuerySnapshot> = callbackFlow {
    val listenerRegistration = addSnapshotListener { value, error ->
        if (error != null) {
            close(error)
        }
        if (value == null) {
            close()
        } else {
            trySend(value)
        }
    }
    awaitClose { listenerRegistration.remove() }
}

// Suspends until the task succeeds, fails or is canceled; callbacks run on the IO dispatcher.
suspend inline fun <reified T> Task<T>.asCoroutine(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener(firebaseCallbackExecutor, OnSuccessListener { result ->
        continuation.resumeWith(kotlin.Result.success(result))
    })
    addOnFailureListener(firebaseCallbackExecutor) { exception ->
        continuation.resumeWithException(exception)
    }
    addOnCanceledListener(firebaseCallbackExecutor) {
        // A canceled task cancels the waiting coroutine, so the caller gets a
        // CancellationException instead of a result.
        continuation.cancel()
    }
}
