/*
 * Builds and holds a process-wide User-Agent string. userAgent() generates it lazily from a
 * UserAgent with the "Video" prefix and version "4.9.0", and the setter can replace it at any
 * time; both writes synchronize on the Version class. The generator reads the runtime library name
 * from system properties by reflection, maps it to a VM name, and formats Android release, locale,
 * device model and build ID around it, falling back to "4.9.0" if formatting throws.
 */
package okhttp3.internal

import android.os.Build
import android.text.TextUtils
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Locale

/**
 * 版本处理
 */
object Version {

    /**
     * Shared by the getter and setter; a value set through the setter is returned unchanged.
     */
    private var gUserAgent: String? = null

    fun userAgent(): String? {
        // Checked once without the lock, then generated under the lock only if still null, so
        // concurrent first calls build it once.
        if (TextUtils.isEmpty(gUserAgent)) {
            synchronized(Version::class.java) {
                if (gUserAgent == null) {
                    gUserAgent = UserAgent("4.9.0").Generator()
                }
            }
        }
        return gUserAgent
    }

    /**
     * 外部用户自定义userAgent
     * @param userAgent 自定义的userAgent
     */
    @JvmStatic
    fun userAgent(userAgent: String?) {
        synchronized(Version::class.java) {
            gUserAgent = userAgent
        }
    }

    class UserAgent(prefix: String?, private val version: String?) {

        // 前缀为空时使用默认值
        private val prefix: String = if (TextUtils.isEmpty(prefix)) "Video" else prefix!!

        /**
         * The one-argument form leaves the prefix null, so it becomes "Video".
         */
        constructor(version: String?) : this(null, version)

        fun Generator(): String {
            var userAgent: String? = "4.9.0"
            // A missing version is written as "UNK".
            val version = if (TextUtils.isEmpty(version)) "UNK" else version

            try {
                val locale = Locale.getDefault()
                val vmName = runtimeValue

                if (!TextUtils.isEmpty(vmName) && null != locale) {
                    // %S upper-cases its argument, so VM name, release, country, model and build
                    // ID appear in capitals while language, prefix and version keep their case;
                    // e.g. "ART (Linux; U; Android <RELEASE>; en-US; <MODEL> Build/<ID>
                    // Video/4.9.0)".
                    userAgent = String.format(Locale.ENGLISH,
                        "%1\$S (Linux; U; Android %2\$S; %3\$s-%4\$S; %5\$S Build/%6\$S %7\$s/%8\$s)", vmName,
                        Build.VERSION.RELEASE, locale.language, locale.country, Build.MODEL, Build.ID, prefix, version
                    )
                } else if (null != locale) {
                    // Used when no VM name was found: the same fields without the leading VM name
                    // and parentheses.
                    userAgent = String.format(Locale.ENGLISH,
                        "Linux; U; Android %1\$S; %2\$s-%3\$S; %4\$S Build/%5\$S %6\$s/%7\$s",
                        Build.VERSION.RELEASE, locale.language, locale.country, Build.MODEL, Build.ID, prefix, version
                    )
                } else {
                    // The locale-less form drops language, country and prefix.
                    userAgent = String.format(Locale.ENGLISH,
                        "Linux; U; Android %1\$S; %2\$S Build/%3\$S %4\$S", Build.VERSION.RELEASE, Build.MODEL,
                        Build.ID, version
                    )
                }
            } catch (ignored: Exception) {
            }
            // An exception during formatting leaves the initial "4.9.0".
            return if (TextUtils.isEmpty(userAgent)) "4.9.0" else userAgent!!
        }


        private val runtimeValue: String?
            get() {
                var vmName: String? = null
                // android.os.SystemProperties is reached by reflection; if the class or its
                // get(String, String) method is missing, the name stays null.
                var SystemProperties: Class<*>? = null
                try {
                    SystemProperties = Class.forName("android.os.SystemProperties")
                } catch (ignored: ClassNotFoundException) {
                }
                if (null != SystemProperties) {
                    var getMethod: Method? = null
                    try {
                        getMethod = SystemProperties.getMethod("get", *arrayOf(String::class.java, String::class.java))
                    } catch (ignored: NoSuchMethodException) {
                    }
                    if (null != getMethod) {
                        try {
                            // Reads persist.sys.dalvik.vm.lib first and falls back to the ".2" key
                            // when the first is empty.
                            vmName = getMethod.invoke(SystemProperties, "persist.sys.dalvik.vm.lib",
                                null
                            ) as String
                            if (TextUtils.isEmpty(vmName)) {
                                vmName = getMethod.invoke(SystemProperties, "persist.sys.dalvik.vm.lib.2",
                                    null
                                ) as String
                            }
                            // libdvm.so or an empty value maps to "Dalvik", libart.so to "ART",
                            // libartd.so to "ART debug build"; any other library gives null, which
                            // selects the format without a VM name.
                            vmName = if (TextUtils.isEmpty(vmName) || "libdvm.so" == vmName) {
                                "Dalvik"
                            } else if ("libart.so" == vmName) {
                                "ART"
                            } else if ("libartd.so" == vmName) {
                                "ART debug build"
                            } else {
                                null
                            }
                        } catch (ignored: IllegalAccessException) {
                        } catch (ignored: IllegalArgumentException) {
                        } catch (ignored: InvocationTargetException) {
                        }
                    }
                }
                return vmName
            }
    }
}
