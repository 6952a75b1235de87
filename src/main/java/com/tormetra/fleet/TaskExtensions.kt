/*
 * Suspends until a Task completes, returning its result on success and null on any failure, so a
 * failure looks like a null result.
 */
package com.tormetra.fleet

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

suspend inline fun <T> Task<T>.awaitResult(): T? = suspendCancellableCoroutine { cont ->
    addOnCompleteListener { task ->
        if (task.isSuccessful) cont.resume(task.result) else cont.resume(null)
    }
}
