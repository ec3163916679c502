/*
 * Stores one process-wide LogSecretConfig through a synchronized, flag-guarded setter and hands it
 * back without locking.
 */
package logging2

import logging3.LogSecretConfig

/**
 * 单例，保存日志的客户端依赖，只有首次设置生效
 */
object ClientDependencyHolder {

    private var initialized = false
    private lateinit var ctxLoggerClientDependency: LogSecretConfig

    @JvmStatic
    @Synchronized
    fun setClientDependency(clientDependency: LogSecretConfig) {
        if (!initialized) {
            this.ctxLoggerClientDependency = clientDependency
            initialized = true
        }
    }

    /**
     * Before the first setClientDependency call this throws UninitializedPropertyAccessException
     * from the lateinit field.
     */
    fun getClientDependency(): LogSecretConfig {
        return ctxLoggerClientDependency
    }
}
