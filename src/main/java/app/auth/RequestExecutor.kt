package app.auth

import com.pelvaro.auth.exceptions.AuthManException

/**
 * T is the response type the request yields.
 */
interface RequestExecutor <T> {
    /**
     * Executes the AuthMan lite request and returns AuthMan lite specific response.
     *
     * @throws AuthManException if the request fails
     */
    @Throws(AuthManException::class)
    fun execute(): T
}
