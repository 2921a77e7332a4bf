// Stand-in for Realm Java's annotations (io.realm.annotations), kept at run time for the reflective store in ../Realm.kt.
package io.realm.annotations

@Target(AnnotationTarget.FIELD) annotation class PrimaryKey

@Target(AnnotationTarget.CLASS) annotation class RealmClass
