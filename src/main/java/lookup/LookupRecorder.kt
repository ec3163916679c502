package lookup

import kotlin.reflect.jvm.internal.impl.incremental.components.Position
import kotlin.reflect.jvm.internal.impl.incremental.components.ScopeKind

/**
 * Collects symbol lookups by file, position, scope and name; callers check isEnabled before
 * recording.
 */
interface LookupRecorder {

    /**
     * 记录开关
     * */
    fun isEnabled(): Boolean

    /**
     * @param scopeKind 查找的空间类别，对应 PACKAGE、CLASSIFIER等
     * @param scopeFqName 查找空间的全限定名
     * @param filePath 文件路径
     * @param position 查找位置
     * @param name 查找的名字
     */
    fun record(filePath: String, position: Position, scopeFqName: String, scopeKind: ScopeKind, name: String)

    /**
     * Default recorder, which is always disabled and discards every record.
     */
    object NoOp : LookupRecorder {
        override fun isEnabled(): Boolean {
            return false
        }

        override fun record(filePath: String, position: Position, scopeFqName: String, scopeKind: ScopeKind, name: String) {
        }

    }
}
