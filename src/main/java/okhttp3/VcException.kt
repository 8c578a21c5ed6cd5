package okhttp3

/**
 * 消息头相关的异常，均为 IllegalArgumentException 的子类
 * 不强制主动catch
 */
class VcException {
    /**
     * 消息头名字不合法
     */
    class HeaderNameIllegalException(msg: String?) : IllegalArgumentException(msg)

    /**
     * 消息头值不合法
     */
    class HeaderValueIllegalException(msg: String?) : IllegalArgumentException(msg)
}
