/*
 * Stand-in for Firebase's base exception (com.google.firebase), which is not served here: the
 * failure type of the Firebase Authentication stand-in beside it.
 */
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
