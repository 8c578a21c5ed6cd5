/*
 * Asks Android for camera and microphone runtime permissions and turns refusals into follow-up
 * dialogs. onRequestPermission checks a list of permissions. If any is missing, it launches the
 * constructor's multi-permission launcher and waits for the outcome as an EventProxy event whose
 * id is this instance's hash code. onRequestPermissionGroup handles a single permission through a
 * launcher registered on the activity's own result registry. requestPermission runs the
 * camera-then-microphone sequence and reuses one callback for both steps. On a refusal it goes
 * through showPermissionDialogTip and showNoPermissionDialogOf to showPermissionDialog, whose
 * dialog can call requestPermission again; callers get results as the codes 0, 1 and 2 or through
 * SimpleIonDialogClickListener.onPermissionResult.
 */
package com.video.chat.baseui.tools.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.text.TextUtils
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.video.chat.baseui.R
import com.video.chat.baseui.tools.hint.dialog.DialogHint
import com.video.chat.util.event.EventObserver
import com.video.chat.util.event.EventProxy
import com.video.chat.util.permission.PermissionModel
import com.video.chat.util.permission.PermissionsDispatcher

/**
 * 权限通告工具
 */
class PermissionNoticeUtils(
    private var mActivityResultLauncher: ActivityResultLauncher<Array<String>>? = null
) {

    /**
     * Result codes sent as `result` to both callback interfaces. 0 means bad input, a closing or
     * non-component activity, or a caught exception; 1 means granted; 2 means denied.
     * requestPermission treats 0 and 2 the same way.
     */
    var PERMISSION_REQUEST_RESULT_EXCEPTION = 0
        private set
    val PERMISSION_REQUEST_RESULT_GRANTED = 1
    val PERMISSION_REQUEST_RESULT_DENIED = 2

    /**
     * The single EventProxy listener this instance holds. Each launching call of
     * onRequestPermission removes the old one before adding its own, so only the latest call's
     * callback hears later events.
     */
    private var mEventObserver: EventObserver? = null
    /**
     * The -999 is overwritten in init. The value then serves as the event id that
     * onRequestPermission listens for and as the key prefix in onRequestPermissionGroup, which
     * ties results to this instance.
     */
    private var mHashCode: Int = -999

    /**
     * The class does not override hashCode(), so this is the identity hash. It stays fixed for the
     * instance, so every call on the same object shares the event id and key prefix.
     */
    init {
        mHashCode = hashCode()
    }

    /**
     * 权限组中 有一个权限未授权，那么整个权限组未授权
     */
    fun onRequestPermission(
        mActivity: Activity,
        requestCode: Int = 1,
        permissions: List<String>?,
        callback: PermissionRequestCallback?,
    ) {
        // With a null callback there is no one to report to, so the call ends without any report.
        // Null or empty permissions report EXCEPTION with a null map.
        if (permissions == null || permissions.isEmpty() || callback == null) {
            callback?.onRequestPermissionResult(
                requestCode,
                null,
                PERMISSION_REQUEST_RESULT_EXCEPTION
            )
            return
        }
        try {

            // Records each permission checked so far, true when held. The same map is later filled
            // with the request outcome and passed to the callback.
            val resultsMap = mutableMapOf<String, Boolean>()

            var permissionStatus: Int? = null
            // Checking stops at the first denied permission, so permissionStatus ends as GRANTED
            // only if every entry is held. Example: for [CAMERA, RECORD_AUDIO] with audio missing,
            // the map becomes {CAMERA=true, RECORD_AUDIO=false} and the status is DENIED, which
            // leads to the request below.
            for (permission in permissions) {
                val status = ActivityCompat.checkSelfPermission(mActivity, permission)
                permissionStatus = status
                if (status == PackageManager.PERMISSION_DENIED) {
                    resultsMap[permission] = false
                    break
                } else {
                    resultsMap[permission] = true
                }
            }

            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                callback.onRequestPermissionResult(
                    requestCode,
                    resultsMap,
                    PERMISSION_REQUEST_RESULT_GRANTED
                )
            } else {
                // A finishing or destroyed activity cannot host the system prompt, so the partial
                // map is reported with EXCEPTION instead of making a request.
                if (mActivity.isFinishing || mActivity.isDestroyed) {
                    callback.onRequestPermissionResult(
                        requestCode,
                        resultsMap,
                        PERMISSION_REQUEST_RESULT_EXCEPTION
                    )
                    return
                }
                // Only a ComponentActivity reaches the launch; any other Activity gets EXCEPTION.
                // The whole list is requested again, including entries that are already granted.
                // If the constructor got no launcher, the launch is skipped but the observer is
                // still registered.
                if (mActivity is ComponentActivity) {
                    // 通过启动器申请权限，结果经 EventProxy 以 mHashCode 回传
                    mActivityResultLauncher?.launch(permissions.toTypedArray())
                    // Dropping the previous observer keeps two callbacks from both answering the
                    // same event id.
                    mEventObserver?.let {
                        EventProxy.removeEventListener(it)
                    }
                    // Events with any other id are ignored.
                    mEventObserver = EventObserver { _, whatEvent: Int, objectDatas: Array<Any>? ->
                        if (whatEvent == mHashCode) {
                            // An event with no payload reports EXCEPTION with the map as built so
                            // far.
                            if (objectDatas == null || objectDatas.isEmpty()) {
                                callback.onRequestPermissionResult(
                                    requestCode,
                                    resultsMap,
                                    PERMISSION_REQUEST_RESULT_EXCEPTION
                                )
                                return@EventObserver
                            }
                            // This runs when the event arrives, after onRequestPermission has
                            // returned, so the surrounding try/catch does not cover it. A first
                            // element that is not a Map throws ClassCastException here.
                            val mGrantResults = objectDatas[0] as Map<String, Boolean>
                            // The result is GRANTED only if every entry visited is true. Iteration
                            // stops at the first false, and an empty map leaves DENIED. Example:
                            // visiting CAMERA=true and then RECORD_AUDIO=false writes both keys
                            // into resultsMap and reports DENIED.
                            var permissionResult = PERMISSION_REQUEST_RESULT_DENIED
                            for ((key, value) in mGrantResults) {
                                if (value) {
                                    permissionResult = PERMISSION_REQUEST_RESULT_GRANTED
                                    resultsMap[key] = true
                                } else {
                                    permissionResult = PERMISSION_REQUEST_RESULT_DENIED
                                    resultsMap[key] = false
                                    break
                                }
                            }
                            callback.onRequestPermissionResult(
                                requestCode,
                                resultsMap,
                                permissionResult
                            )
                        }
                    }
                    // Registered under mHashCode, the observer stays in EventProxy after it fires.
                    // It is removed only when a later launching call on this instance replaces it.
                    EventProxy.addEventListener(mEventObserver!!, mHashCode)
                } else {
                    callback.onRequestPermissionResult(
                        requestCode,
                        resultsMap,
                        PERMISSION_REQUEST_RESULT_EXCEPTION
                    )
                }
            }

        } catch (e: Exception) {
            // Exceptions from the checks or the launch end as EXCEPTION with a null map.
            callback.onRequestPermissionResult(requestCode, null, PERMISSION_REQUEST_RESULT_EXCEPTION)
        }
    }

    /**
     * Single-permission variant of onRequestPermission. It needs neither the constructor's
     * launcher nor an EventProxy event, and it hands the permission string back to the callback.
     */
    fun onRequestPermissionGroup(
        mActivity: Activity,
        requestCode: Int = 1,
        permission: String,
        callback: PermissionRequestGroupCallback?
    ) {
        // TextUtils.isEmpty rejects an empty string. A null callback ends the call with no report.
        if (TextUtils.isEmpty(permission) || callback == null) {
            callback?.onRequestPermissionResult(
                requestCode,
                null,
                PERMISSION_REQUEST_RESULT_EXCEPTION
            )
            return
        }
        try {
            val permissionStatus =
                ActivityCompat.checkSelfPermission(mActivity, permission)
            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                callback.onRequestPermissionResult(
                    requestCode,
                    permission,
                    PERMISSION_REQUEST_RESULT_GRANTED
                )
            } else {
                // Same early EXCEPTION as in onRequestPermission while the activity is closing.
                if (mActivity.isFinishing || mActivity.isDestroyed) {
                    callback.onRequestPermissionResult(
                        requestCode,
                        permission,
                        PERMISSION_REQUEST_RESULT_EXCEPTION
                    )
                    return
                }
                if (mActivity is ComponentActivity) {
                    // A launcher is registered on the activity's registry on each call and
                    // unregistered when the result arrives. The null result is treated as DENIED,
                    // matching an explicit refusal.
                    var launcher: ActivityResultLauncher<String>? = null
                    // register with a key is not tied to a lifecycle owner, so it can run at any
                    // point in the lifecycle; unregistering is left to the caller, and the result
                    // handler does that first. The key combines mHashCode with the permission, so
                    // a repeat call for the same permission on this instance reuses the key.
                    launcher = mActivity.activityResultRegistry.register(
                        "PermissionNoticeUtils_${mHashCode}_${permission}",
                        ActivityResultContracts.RequestPermission()
                    ) { result: Boolean? ->
                        launcher?.unregister()
                        if (result == null) {
                            callback.onRequestPermissionResult(
                                requestCode,
                                permission,
                                PERMISSION_REQUEST_RESULT_DENIED
                            )
                        } else if (result) {
                            callback.onRequestPermissionResult(
                                requestCode,
                                permission,
                                PERMISSION_REQUEST_RESULT_GRANTED
                            )
                        } else {
                            callback.onRequestPermissionResult(
                                requestCode,
                                permission,
                                PERMISSION_REQUEST_RESULT_DENIED
                            )
                        }
                    }
                    // launcher is assigned before launch, so the handler's unregister call finds
                    // the registered instance when the result returns.
                    launcher?.launch(permission)
                } else {
                    callback.onRequestPermissionResult(
                        requestCode,
                        permission,
                        PERMISSION_REQUEST_RESULT_EXCEPTION
                    )
                }
            }
        } catch (e: Exception) {
            // Unlike the other paths, this one passes null instead of the permission.
            callback.onRequestPermissionResult(requestCode, null, PERMISSION_REQUEST_RESULT_EXCEPTION)
        }
    }

    /**
     * 申请权限
     */
    fun requestPermission(
        mActivity: Activity?,
        type: PermissionsTypeV2,
        mListener: SimpleIonDialogClickListener? = null
    ) {
        // A null or finishing activity returns without telling the listener anything.
        if (mActivity == null || mActivity.isFinishing) {
            return
        }
        // Start of the whole sequence. Every elapsed time reported below is measured from here,
        // including the time after a follow-up microphone request.
        val nowTime = System.currentTimeMillis()
        // A one-element array used as a mutable flag shared by every call of the callback object.
        // It becomes true only when the camera-grant branch starts the follow-up RECORD_AUDIO
        // request.
        val isRequestRecord = booleanArrayOf(false)
        val mOnPermissionRequestCallback: PermissionRequestCallback =
            object : PermissionRequestCallback {
                override fun onRequestPermissionResult(
                    requestCode: Int,
                    permissions: MutableMap<String, Boolean>?,
                    result: Int
                ) {
                    // Microphone state is read again on each result, so after the follow-up audio
                    // grant the same callback sees it as held.
                    val currentTime = System.currentTimeMillis()
                    val hasMicrophonePermission = PermissionsDispatcher.hasSelfPermissions(
                        mActivity,
                        PermissionModel.PermissionGroupModel.MICROPHONE,
                    )
                    if (result == PERMISSION_REQUEST_RESULT_GRANTED) {
                        when (type) {
                            // Camera-only types finish as soon as the camera is granted and report
                            // the elapsed milliseconds.
                            PermissionsTypeV2.CAMERA_REJECT, PermissionsTypeV2.CAMERA_DETECTION, PermissionsTypeV2.CAMERA_REJECT_ALWAYS, PermissionsTypeV2.CAMERA_NEED -> {
                                mListener?.onPermissionResult(
                                    true,
                                    type,
                                    currentTime - nowTime
                                )
                            }
                            PermissionsTypeV2.CAMERA_MICROPHONE_REJECT, PermissionsTypeV2.CAMERA_MICROPHONE_DETECTION, PermissionsTypeV2.CAMERA_MICROPHONE_REJECT_ALWAYS, PermissionsTypeV2.CAMERA_MICROPHONE_NEED -> {
                                if (hasMicrophonePermission) {
                                    //用户相机、麦克风权限都已打开
                                    mListener?.onPermissionResult(
                                        true,
                                        type,
                                        currentTime - nowTime
                                    )
                                } else {
                                    //申请麦克风权限
                                    isRequestRecord[0] = true
                                    // Passing this reuses the same callback, so the audio result
                                    // comes back into this method with the same type and the flag
                                    // set. Example: the camera is granted and then audio is
                                    // granted; the second call finds hasMicrophonePermission true
                                    // and reports (true, type, elapsed since nowTime).
                                    onRequestPermission(
                                        mActivity,
                                        requestCode = 1,
                                        arrayListOf(Manifest.permission.RECORD_AUDIO),
                                        this
                                    )
                                }
                            }
                            else -> {}
                        }
                    } else if (result == PERMISSION_REQUEST_RESULT_EXCEPTION || result == PERMISSION_REQUEST_RESULT_DENIED) {
                        // 用户点击拒绝
                        if (isRequestRecord[0]) {
                            // 麦克风权限被拒绝
                            showPermissionDialogTip(
                                mActivity,
                                PermissionsTypeV2.CAMERA_MICROPHONE_DETECTION,
                                currentTime - nowTime,
                                mListener
                            )
                        } else {
                            // 申请权限是否处以时间间隔内，或者不是第一次申请权限点击拒绝
                            if ((currentTime - nowTime) < permissionIntervalTime) {
                                // With the 500 ms interval, a refusal 120 ms after nowTime gives
                                // 120 < 500 and shows the CAMERA_MICROPHONE_REJECT_ALWAYS tip,
                                // even for a camera-only type. A refusal after 2300 ms passes the
                                // original type on. EXCEPTION is handled like a refusal, so an
                                // immediate EXCEPTION also lands in the fast branch.
                                showPermissionDialogTip(
                                    mActivity,
                                    PermissionsTypeV2.CAMERA_MICROPHONE_REJECT_ALWAYS,
                                    currentTime - nowTime,
                                    mListener
                                )
                            } else {
                                // 只提示权限被拒绝
                                showPermissionDialogTip(
                                    mActivity,
                                    type,
                                    currentTime - nowTime,
                                    mListener
                                )
                            }
                        }
                    }
                }
            }
        // First step of the sequence. Each listed case sends exactly one request, and any further
        // step comes from the callback.
        when (type) {
            PermissionsTypeV2.CAMERA_REJECT, PermissionsTypeV2.CAMERA_DETECTION, PermissionsTypeV2.CAMERA_NEED -> {
                //申请相机
                onRequestPermission(
                    mActivity,
                    requestCode = 1,
                    arrayListOf(Manifest.permission.CAMERA),
                    mOnPermissionRequestCallback
                )
            }
            PermissionsTypeV2.CAMERA_MICROPHONE_REJECT, PermissionsTypeV2.CAMERA_MICROPHONE_DETECTION, PermissionsTypeV2.CAMERA_MICROPHONE_NEED -> {
                //申请相机，麦克风
                val hasCameraPermission = PermissionsDispatcher.hasSelfPermissions(
                    mActivity,
                    PermissionModel.PermissionsModel.CAMERA,
                )
                // With the camera already held, audio is requested directly and isRequestRecord
                // stays false. An audio refusal here therefore takes the timing-based branch
                // rather than the microphone tip. Without the camera, the camera is asked for
                // first and audio follows from the callback.
                if (hasCameraPermission) {
                    //申请麦克风权限
                    onRequestPermission(
                        mActivity,
                        requestCode = 1,
                        arrayListOf(Manifest.permission.RECORD_AUDIO),
                        mOnPermissionRequestCallback
                    )
                } else {
                    //申请相机权限
                    onRequestPermission(
                        mActivity,
                        requestCode = 1,
                        arrayListOf(Manifest.permission.CAMERA),
                        mOnPermissionRequestCallback
                    )
                }
            }
            else -> {
                // Types with no request path, including both REJECT_ALWAYS values, get an
                // immediate false with zero elapsed time.
                mListener?.onPermissionResult(false, type, 0)
            }
        }
    }

    /**
     * 用户拒绝授权时，提示框
     */
    private fun showPermissionDialogTip(
        mActivity: Activity?,//上下文
        type: PermissionsTypeV2,//提示框类型
        time: Long = 0,//授权结果请求时间
        mListener: SimpleIonDialogClickListener? = null
    ) {
        // When the activity is gone, nothing is reported and the listener chain just stops.
        if (mActivity == null || mActivity.isFinishing) {
            return
        }
        val initPermissionType: PermissionsTypeV2
        // 注意 此处mListener必须传递
        // 权限的结果回调依靠 SimpleIonDialogClickListener#onPermissionResult,
        // 监听权限获取结果最终以此进行回调结果
        val newListener: SimpleIonDialogClickListener = object : SimpleIonDialogClickListener() {
            // Each override passes its call unchanged to mListener, so a null mListener makes
            // every dialog event a no-op.
            override fun onDismiss() {
                mListener?.onDismiss()
            }

            override fun onExternalDismiss() {
                mListener?.onExternalDismiss()
            }

            override fun onPermissionResult(
                microphone: Boolean,
                type: PermissionsTypeV2?,
                time: Long
            ) {
                mListener?.onPermissionResult(microphone, type, time)
            }
        }
        // Combined REJECT, DETECTION and NEED become a CAMERA_MICROPHONE_REJECT dialog, and
        // REJECT_ALWAYS becomes a CAMERA_MICROPHONE_NEED dialog. Camera-only types show nothing
        // and report false with the elapsed time straight to mListener.
        when (type) {
            PermissionsTypeV2.CAMERA_MICROPHONE_REJECT, PermissionsTypeV2.CAMERA_MICROPHONE_DETECTION, PermissionsTypeV2.CAMERA_MICROPHONE_NEED -> {
                initPermissionType = PermissionsTypeV2.CAMERA_MICROPHONE_REJECT
                showNoPermissionDialogOf(
                    mActivity,
                    initPermissionType,
                    time,
                    newListener
                )
            }
            PermissionsTypeV2.CAMERA_MICROPHONE_REJECT_ALWAYS -> {
                initPermissionType = PermissionsTypeV2.CAMERA_MICROPHONE_NEED
                showNoPermissionDialogOf(
                    mActivity,
                    initPermissionType,
                    time,
                    newListener
                )
            }
            else -> {
                if (mListener == null) {
                    return
                }
                mListener.onPermissionResult(
                    false,
                    type,
                    time
                )
            }
        }
    }

    /**
     * 用户不授权时显示提示框
     */
    private fun showNoPermissionDialogOf(
        mActivity: Activity?,
        type: PermissionsTypeV2,//提示框类型
        time: Long = 0,//授权结果请求时间
        mListener: SimpleIonDialogClickListener? = null
    ) {
        // Same early exit for a missing or finishing activity.
        if (mActivity == null || mActivity.isFinishing) {
            return
        }
        // CAMERA_MICROPHONE_REJECT goes to showPermissionDialog, which rechecks camera and
        // microphone and shows a dialog only if one is still missing. Every other type shows
        // PermissionsDialogV2 directly, without rechecking.
        when (type) {
            PermissionsTypeV2.CAMERA_MICROPHONE_REJECT -> {
                // 注意 此处mListener必须传递
                // 权限的结果回调依靠 SimpleIonDialogClickListener#onPermissionResult,
                // 监听权限获取结果最终以此进行回调结果
                showPermissionDialog(mActivity,type,mListener)


            }
            else -> {
                val iosDialog = PermissionsDialogV2()
                // The cast requires mActivity to be a FragmentActivity; any other Activity throws
                // ClassCastException here.
                iosDialog.setPermissionsType(mActivity as FragmentActivity?, type)
                iosDialog.setIonDialogClickListener(object : PermissionsDialogV2.IonDialogClickListener {
                    override fun onDismiss() {
                        mListener?.onDismiss()
                    }

                    override fun onExternalDismiss() {
                        mListener?.onExternalDismiss()
                    }

                    override fun onPermissionResult(
                        microphone: Boolean,
                        typeV2: PermissionsTypeV2?,
                        intervalTime: Long,
                    ) {
                        // This type is the outer parameter, fixed when the dialog was built, not
                        // the typeV2 the dialog reports.
                        when (type) {
                            PermissionsTypeV2.CAMERA_MICROPHONE_REJECT -> {
                                // 注意 此处mListener必须传递
                                // 权限的结果回调依靠 SimpleIonDialogClickListener#onPermissionResult,
                                // 监听权限获取结果最终以此进行回调结果
                                typeV2?.let {
                                    showPermissionDialog(mActivity,it,mListener)
                                }

                            }
                            else -> {
                                // The dialog's flag and type are passed on, but the time is the
                                // elapsed request time this method received; the dialog's
                                // intervalTime is dropped.
                                mListener?.onPermissionResult(
                                    microphone,
                                    typeV2,
                                    time,
                                )
                            }
                        }
                    }

                })
                // DialogFragment styles must be set before the dialog is created, so this happens
                // before show().
                iosDialog.setStyle(
                    DialogFragment.STYLE_NO_FRAME,
                    R.style.CustomDialogFragmentWithClipBoard
                )
                // A tap outside the dialog is reported as onExternalDismiss through the lambda
                // given to DialogHint.
                DialogHint.make(iosDialog)
                    .extraSetOutsideCancelListener { mListener?.onExternalDismiss() }.show()
            }
        }
    }

    /**
     * 显示权限申请框
     */
    fun showPermissionDialog(
        mActivity: Activity?,
        type: PermissionsTypeV2,
        mListener: SimpleIonDialogClickListener?
    ) {
        if (mActivity == null || mActivity.isFinishing) {
            return
        }
        // True only when every permission the type needs is already held: the camera for the
        // camera types, camera plus microphone for the combined ones. Any other type, including
        // NEED and REJECT_ALWAYS, counts as missing, so its dialog is always shown.
        var permissionFlag = true
        when (type) {
            PermissionsTypeV2.CAMERA_REJECT, PermissionsTypeV2.CAMERA_DETECTION -> {
                permissionFlag = PermissionsDispatcher.hasSelfPermissions(
                    mActivity,
                    PermissionModel.PermissionsModel.CAMERA,
                )
            }
            PermissionsTypeV2.CAMERA_MICROPHONE_REJECT, PermissionsTypeV2.CAMERA_MICROPHONE_DETECTION -> {
                permissionFlag = PermissionsDispatcher.hasSelfPermissions(
                    mActivity,
                    PermissionModel.PermissionsModel.CAMERA,
                    PermissionModel.PermissionGroupModel.MICROPHONE
                )
            }
            else -> {
                permissionFlag = false
            }
        }
        if (!permissionFlag) {
            val iosDialog = PermissionsDialogV2()
            iosDialog.setPermissionsType(mActivity as FragmentActivity?, type)
            iosDialog.setIonDialogClickListener(object : PermissionsDialogV2.IonDialogClickListener {
                override fun onDismiss() {
                    mListener?.onDismiss()
                }

                override fun onExternalDismiss() {
                    mListener?.onExternalDismiss()
                }

                override fun onPermissionResult(
                    microphone: Boolean,
                    type: PermissionsTypeV2?,
                    time: Long,
                ) {
                    // Only the four types that requestPermission can ask for restart the request
                    // flow. A further refusal can lead back here, and the wrapper passes every
                    // event on to mListener.
                    if (type != null && (type == PermissionsTypeV2.CAMERA_REJECT || type == PermissionsTypeV2.CAMERA_DETECTION || type == PermissionsTypeV2.CAMERA_MICROPHONE_REJECT || type == PermissionsTypeV2.CAMERA_MICROPHONE_DETECTION)) {
                        requestPermission(
                            mActivity,
                            type,
                            object : SimpleIonDialogClickListener() {
                                override fun onDismiss() {
                                    mListener?.onDismiss()
                                }

                                override fun onExternalDismiss() {
                                    mListener?.onExternalDismiss()
                                }

                                override fun onPermissionResult(
                                    microphone: Boolean,
                                    type: PermissionsTypeV2?,
                                    time: Long,
                                ) {
                                    mListener?.onPermissionResult(
                                        microphone,
                                        type,
                                        time,
                                    )
                                }
                            })
                    } else {
                        // Here and in the already-granted branch, time is the current clock
                        // timestamp, not an elapsed duration as in requestPermission.
                        mListener?.onPermissionResult(microphone, type, System.currentTimeMillis())
                    }
                }
            })
            iosDialog.setStyle(
                DialogFragment.STYLE_NO_FRAME,
                R.style.CustomDialogFragmentWithClipBoard
            )
            DialogHint.make(iosDialog)
                .extraSetOutsideCancelListener { mListener?.onExternalDismiss() }.show()
        } else {
            // Everything needed is already held, so no dialog appears and the listener gets true.
            mListener?.onPermissionResult(
                permissionFlag,
                type,
                System.currentTimeMillis()
            )
        }
    }

    /**
     * Result of onRequestPermission. The map holds each permission checked or reported so far,
     * true when granted, and is null on bad input or a caught exception.
     */
    interface PermissionRequestCallback {
        fun onRequestPermissionResult(
            requestCode: Int,
            permissions: MutableMap<String, Boolean>?,
            result: Int
        )
    }

    /**
     * Result of onRequestPermissionGroup. It carries the single permission back, or null after a
     * caught exception.
     */
    interface PermissionRequestGroupCallback {
        fun onRequestPermissionResult(requestCode: Int, permissions: String?, result: Int)
    }

    companion object {
        @JvmStatic
        val permissionIntervalTime: Long
            get() = 500L
    }
}
