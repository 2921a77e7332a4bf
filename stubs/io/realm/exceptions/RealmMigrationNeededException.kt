// Stand-in for Realm Java's io.realm.exceptions.RealmMigrationNeededException (the in-memory store never needs a migration).
package io.realm.exceptions

class RealmMigrationNeededException(val path: String, detailMessage: String) : RuntimeException(detailMessage)
