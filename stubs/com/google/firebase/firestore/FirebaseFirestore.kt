/*
 * Stand-in for the Firebase Firestore client, which is not served here and whose server can't be
 * had: documents are kept in this process's memory, written with DocumentReference.set and read
 * back with DocumentReference.get. Only the calls that the app and its start make are here.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    internal val documents = mutableMapOf<String, Map<String, Any?>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CollectionReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String
) {
    fun document(documentPath: String) = DocumentReference(firestore, "$path/$documentPath")
}

/** A read gives a task that is already complete; its listeners run on the main looper. */
class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String
) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(firestore.documents[path]))

    fun set(data: Map<String, Any?>): Task<Void> {
        // Completes at once, unlike Firestore, whose set completes only after the backend takes
        // the write.
        firestore.documents[path] = data.toMap()
        return Tasks.forResult(null)
    }
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists() = data != null

    fun get(field: String) = data?.get(field)
}
