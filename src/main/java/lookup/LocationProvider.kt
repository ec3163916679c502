/*
 * Exposes a nullable LocationInfo, so callers must handle a missing location.
 */
package lookup

interface LocationProvider {

    /**
     * 获取具体位置，路径/Position 信息用于精准记录符号对应位置
     */
    fun getLocation(): LocationInfo?

}
