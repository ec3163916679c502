/*
 * Pairs a file path with a Position from Kotlin's incremental lookup components.
 */
package lookup

import kotlin.reflect.jvm.internal.impl.incremental.components.Position

interface LocationInfo {

    /**
     * 使用文件路径信息
     */
    fun getPath(): String

    /**
     * 使用精准 position 信息
     */
    fun getPosition(): Position
}
