/*
 * Takes one screenshot through MediaProjectionHelper, uploads it and files a user report, then
 * stops the projection service. initNotification registers the capture callback and starts the
 * service. createVirtualDisplay must then be given the permission result, which sets isPermission,
 * and delayCapture only captures while that flag is true. Capture success and failure both go to
 * uploadImg, which falls back to a report without a photo. startReport ends by stopping the
 * service and notifying the listener, and all of this state is shared by every caller of the
 * object.
 */
package com.video.chat.module.report

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.graphics.Bitmap
import com.video.chat.VCSdk
import com.video.chat.module.report.projection.MediaProjectionHelper
import com.video.chat.module.report.projection.interfaces.ScreenCaptureCallback
import com.video.chat.module.report.projection.interfaces.ServiceSuccessCallback
import com.video.chat.module.upload.UploadCallback
import com.video.chat.module.upload.entity.UploadEntity
import com.video.chat.module.user.UserData
import com.video.chat.tool.task.Task
import com.video.chat.util.BitmapUtil
import com.video.chat.util.LogUtil
import com.video.chat.util.ToastUtils
import com.video.chat.util.config.SDCardConfig
import java.io.File

object ProjectionModule {

    /**
     * True from a successful initNotification until the first onStopService, so repeated
     * onStopService calls from the capture and report callbacks stop the service only once.
     */
    private var isInit = false
    /**
     * Set only by createVirtualDisplay and not reset when the service stops, so a later flow
     * starts with the previous result until a new one arrives.
     */
    private var isPermission = false
    private var mListener: IReportListener? = null

    /**
     * The listener is replaced before the activity check, so a null or finishing activity still
     * drops the old listener but starts nothing.
     */
    fun initNotification(act: Activity?, notification: Notification, uid: String?, type: String?, tip: String?, listener: IReportListener? = null) {
        mListener = listener
        if (act == null || act.isFinishing) {
            return
        }
        isInit = true
        MediaProjectionHelper.getInstance().setNotificationEngine {
            return@setNotificationEngine notification
        }
        MediaProjectionHelper.getInstance().addCallback(object : ScreenCaptureCallback() {
            override fun onSuccess(bitmap: Bitmap?) {
                // The name is the current millisecond count, for example 12345 gives 12345.jpg;
                // the File below joins root and name with no separator added.
                val s = "${System.currentTimeMillis()}.jpg"
                BitmapUtil.saveBitmap(bitmap, SDCardConfig.IMAGE_CACHE_ROOT, s)
                uploadImg(act, uid, type, tip, File("${SDCardConfig.IMAGE_CACHE_ROOT}${s}"))
                LogUtil.d("-----ProjectionModule---onSuccess--------")
                // Stops the service here too, because the upload success branch with no entities
                // never reaches startReport.
                onStopService(act)
            }

            override fun onFail() {
                uploadImg(act, uid, type, tip, null)
                LogUtil.d("-----ProjectionModule---onFail--------")
                onStopService(act)
            }

            override fun onImageReadSuccess() {
                delayCapture()
            }
        })
        MediaProjectionHelper.getInstance().startService(act, object : ServiceSuccessCallback {
            override fun serviceSuccess() {
                LogUtil.d("-----Service---onSuccess--------")
            }

            override fun serviceFailure() {
                LogUtil.d("-----Service---onSuccess--------")
            }

            override fun hasMediaProjectionManager() {
                delayCapture()
            }
        })
    }

    fun onStopService(act: Activity?) {
        if (act == null) {
            return
        }
        if (!isInit) {
            return
        }
        MediaProjectionHelper.getInstance().stopService(act)
        isInit = false
    }

    fun createVirtualDisplay(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = MediaProjectionHelper.getInstance().createVirtualDisplay(requestCode, resultCode, data, true)
        // 0 marks permission granted and tells the listener; -3 and every other value both clear
        // the flag and call callFailure.
        when (result) {
            0 -> {
                isPermission = true
                mListener?.onPermissionSuccess()
            }
            -3 -> {
                isPermission = false
                MediaProjectionHelper.getInstance().callFailure()
            }
            else -> {
                isPermission = false
                MediaProjectionHelper.getInstance().callFailure()
            }
        }
    }

    private fun delayCapture() {
        // Posted through postToUI with 500, and isPermission is read only when the task runs, so a
        // capture queued before the permission result happens only if permission arrived by then.
        Task(1, { _, _, _ ->
            if (isPermission) {
                MediaProjectionHelper.getInstance().capture()
            }
        }).postToUI(500)
    }

    private fun uploadImg(act: Activity?, uid: String?, type: String?, tip: String?, file: File?) {
        if (act == null) {
            return
        }
        if (file == null) {
            startReport(act, uid, type, null, null, tip)
            return
        }
        val list = ArrayList<File>()
        list.add(file)
        VCSdk.upload().upload(act, 4, object : UploadCallback {
            override fun onUploadSucceed(uploadId: String, entities: Array<out UploadEntity>) {
                // With an empty entity array nothing is reported and the listener gets no
                // callback; only the first entity's url is sent.
                if (entities.isNotEmpty()) {
                    startReport(act, uid, type, entities[0].url, uploadId, tip)
                }
            }

            override fun onUploadFailed(errno: Int) {
                startReport(act, uid, type, null, null, tip)
            }

            override fun onUploadProgressUpdated(position: Int, count: Int, file: File, fileProgress: Long, fileLength: Long, totalProgress: Long, totalLength: Long) {
            }

            override fun onUploadStarted() {
            }
        }, *list.toTypedArray())
    }

    private fun startReport(act: Activity?, uid: String?, type: String?, photos: String?, uploadId: String?, tip: String?) {
        if (act == null) {
            return
        }
        UserData().report(act, uid, type, photos, uploadId, object : UserData.IReportListener {
            override fun onSuccess() {
                if (tip != null) {
                    ToastUtils.showShortToast(tip)
                }
                onStopService(act)
                mListener?.onReportSuccess()
            }

            override fun onError(errno: Int, errMsg: String?) {
                onStopService(act)
                mListener?.onReportFail()
            }
        })
    }

    interface IReportListener {
        fun onReportSuccess()

        fun onReportFail()

        fun onPermissionSuccess()
    }
}
