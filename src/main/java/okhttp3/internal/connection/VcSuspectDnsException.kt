/*
 * Wraps a failed connect target's host name, port and IP text in a ConnectException, captured once
 * at construction.
 */
package okhttp3.internal.connection

import java.net.ConnectException
import java.net.InetSocketAddress

public class VcSuspectDnsException(remoteAddress: InetSocketAddress) : ConnectException() {
    private var remoteHost: String? = null
    private var remotePort = 0
    private var remoteIP: String? = null

    init {
        remoteHost = remoteAddress.hostName
        remotePort = remoteAddress.port
        // IP stays null when the address was never resolved.
        remoteIP = if (remoteAddress.address != null) remoteAddress.address.hostAddress else null
    }

    public fun remoteHost(): String? {
        return remoteHost
    }

    public fun remotePort(): Int {
        return remotePort
    }

    public fun remoteIP(): String? {
        return remoteIP
    }

    public fun isValid(): Boolean {
        // A port of 0 still counts as valid.
        return remoteHost != null && remotePort > -1
    }
}
