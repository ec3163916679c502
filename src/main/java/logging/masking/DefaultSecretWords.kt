/*
 * Holds a fixed set of lowercase default secret words and hands out a fresh mutable copy of it on
 * each request.
 */
package logging.masking

class DefaultSecretWords {
    private val words = hashSetOf(
        "token",
        "dsauth",
        "user",
        "username",
        "password",
        "pwd",
        "passcode",
        "pin",
        "pkg",
        "package",
        "packagename",
        "credential",
        "privatekey",
        "session",
        "sessionid",
        "cookie",
        "secret",
        "hostname",
        "url",
        "https",
        "http",
        "host",
        "domain"
    )

    /**
     * Each call returns a new HashSet, so a caller may remove entries without changing the shared
     * default set.
     */
    fun getWords(): MutableSet<String> {
        val newSet = HashSet<String>()
        newSet.addAll(words)
        return newSet
    }
}
