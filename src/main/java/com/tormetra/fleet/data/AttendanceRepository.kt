package com.tormetra.fleet.data

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine

// Suspend helper for Task<T> (GMS)
private suspend fun <T> await(task: Task<T>): T? =
    suspendCancellableCoroutine { cont ->
        task.addOnCompleteListener { t ->
            if (t.isSuccessful) cont.resume(t.result, null)
            else cont.resume(null, null)
        }
    }
