/*
 * Runs a runtime-permission request for an Activity and reports each outcome to one
 * IExternalPermissionRequest listener as a PermissionResultCode. requestPermissionWithCheck
 * validates its arguments, reports SUCCESS when PermissionUtils says the permissions are held, and
 * otherwise either asks the system directly or, when a rationale should be shown, hands the
 * listener a ShowPermissionRequest to resume or abandon the request. The Activity must forward its
 * own onRequestPermissionsResult to this class's method of the same name, which turns the grant
 * array into SUCCESS, PERMANENT_REFUSED or REFUSED_RETRY. The listener is fixed at construction
 * and may be null, in which case outcomes are only logged or dropped.
 */
package com.video.chat.util.permission;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import com.video.chat.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

public final class PermissionsDispatcher {
    public final String TAG = "PermissionsDispatcher";
    /**
     * Set once in the constructor; every branch checks it for null before calling, so a dispatcher
     * built with null still runs requests but reports nothing.
     */
    private IExternalPermissionRequest mIExternalPermissionRequest;

    /**
     * 返回权限结果
     */
    public enum PermissionResultCode {
        /**
         * 成功
         */
        SUCCESS,
        /**
         * 参数异常
         */
        PARAMETER_EXCEPTION,
        /**
         * 永久拒绝
         */
        PERMANENT_REFUSED,
        /**
         * 未同意
         */
        REFUSED_RETRY
    }

    /**
     * @Description: 返回权限请求状态
     */

    public interface IExternalPermissionRequest {
        /**
         * 权限请求结果回调
         */
        void onStateChanged(int requestCode, PermissionResultCode permissionResultCode, String[] permission, int[] grantResults);

        /**
         * 再次请求权限前回调
         */
        void onRetryAgain(ShowPermissionRequest request);
    }

    public PermissionsDispatcher(IExternalPermissionRequest IPermissionRequest) {
        this.mIExternalPermissionRequest = IPermissionRequest;
    }

    /**
     * Handed to onRetryAgain so the caller can show its own explanation first, then call onSucceed
     * to launch the system dialog or onFail to report REFUSED_RETRY with the same permissions and
     * request code. It is an inner class so onFail can reach the dispatcher's listener.
     */
    public final class ShowPermissionRequest implements PermissionsDispatcher.IPermissionRequest {
        private String[] per;
        /**
         * Held weakly so a pending retry does not keep a finished Activity alive; once the
         * Activity has been collected, onSucceed and onFail both return without doing anything.
         */
        private final WeakReference<Activity> weakTarget;
        private int requestCode;

        private ShowPermissionRequest(Activity target, String[] per, int requestCode) {
            this.weakTarget = new WeakReference(target);
            this.per = per;
            this.requestCode = requestCode;
        }

        public void onSucceed() {
            Activity target = (Activity) this.weakTarget.get();
            if (target == null) {
                return;
            }
            // The system's answer arrives in the Activity's onRequestPermissionsResult under this
            // requestCode and has to be forwarded to the dispatcher from there.
            ActivityCompat.requestPermissions(target, this.per, this.requestCode);
        }

        public void onFail() {
            Activity target = (Activity) this.weakTarget.get();
            if (target == null) {
                return;
            }
            if (mIExternalPermissionRequest != null) {
                LogUtil.i("PermissionsDispatcher", "第二次注册.接口不为空. onFailure  " + PermissionResultCode.REFUSED_RETRY);
                // grantResults is passed as null because no system request was made on this path.
                mIExternalPermissionRequest.onStateChanged(requestCode, PermissionResultCode.REFUSED_RETRY, per, null);
            }
        }
    }


    /**
     * 检查是否已拥有全部权限
     */
    @Deprecated
    public static boolean hasSelfPermissions(Context context, String[] permissionGroup) {
        // Null or empty input returns false, so an empty permission list never counts as fully
        // granted.
        if (context == null || permissionGroup == null || permissionGroup.length <= 0) {
            return false;
        }
        return PermissionUtils.hasSelfPermissions(context, permissionGroup);
    }

    /**
     * 检查是否已拥有参数中权限组或权限对应的全部权限
     */
    public static boolean hasSelfPermissions(Context context, Enum... permissions) {
        if (context == null || permissions == null || permissions.length <= 0) {
            return false;
        }
        // Converts the enums through the two PermissionModel steps; if they expand to no
        // permission strings, for example when only nulls were passed, the method returns false.
        LinkedHashMap<String, Enum> permission = PermissionModel.getPermission(permissions);
        String[] permissionGroup = PermissionModel.getPermission(permission);
        if (permissionGroup == null || permissionGroup.length <= 0) {
            return false;
        }

        return PermissionUtils.hasSelfPermissions(context, permissionGroup);
    }

    /**
     * 检查权限内容
     */
    public void requestPermissionWithCheck(Activity target, int requestCode, String[] permissionGroup, boolean againRetry) {
        // requestCode must lie in 10..100 inclusive, so 9 or 101 is reported as
        // PARAMETER_EXCEPTION along with the unchanged permissionGroup; an empty permissionGroup
        // array passes this check.
        if (target == null
                || requestCode < 10
                || requestCode > 100
                || permissionGroup == null) {
            if (mIExternalPermissionRequest != null) {
                mIExternalPermissionRequest.onStateChanged(requestCode, PermissionResultCode.PARAMETER_EXCEPTION, permissionGroup, null);
            }
            return;
        }
        if (PermissionUtils.hasSelfPermissions(target, permissionGroup)) { // 已注册权限
            if (mIExternalPermissionRequest != null) {
                LogUtil.d("PermissionsDispatcher", "接口不为空--返回 2 状态 " + PermissionResultCode.SUCCESS);
                mIExternalPermissionRequest.onStateChanged(requestCode, PermissionResultCode.SUCCESS, permissionGroup, null);
            }
        } else {
            // 第二次请求注册权限
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, permissionGroup)) {
                // Taken when PermissionUtils says a rationale should be shown: with againRetry the
                // listener decides through ShowPermissionRequest whether to ask again, without it
                // the refusal is reported at once as REFUSED_RETRY.
                if (mIExternalPermissionRequest != null) {
                    if (againRetry) {
                        LogUtil.d("PermissionsDispatcher", "已经开启.第二次系统弹框");
                        mIExternalPermissionRequest.onRetryAgain(new ShowPermissionRequest(target, permissionGroup, requestCode));
                    } else {
                        LogUtil.d("PermissionsDispatcher", "没有开启.第二次系统弹框");
                        mIExternalPermissionRequest.onStateChanged(requestCode, PermissionResultCode.REFUSED_RETRY, permissionGroup, null);
                    }
                }
            } else {
                // Otherwise the system dialog is shown directly, and no callback fires until the
                // Activity forwards the result.
                ActivityCompat.requestPermissions(target, permissionGroup, requestCode);
                LogUtil.d("PermissionsDispatcher", "第一次注册权限");
            }

        }
    }

    /**
     * 统一的回调接口
     */
    public void onRequestPermissionsResult(Activity target, int requestCode, String[] permissions, int[] grantResults) {
        // Empty result arrays, which the platform delivers when a request is interrupted, are
        // reported as PARAMETER_EXCEPTION with whatever arrays arrived.
        if (permissions == null || permissions.length <= 0
                || grantResults == null || grantResults.length <= 0) {
            if (mIExternalPermissionRequest != null) {
                mIExternalPermissionRequest.onStateChanged(requestCode, PermissionResultCode.PARAMETER_EXCEPTION, permissions, grantResults);
            }
            return;
        }
        // targetSdkVersion < 23 且未拥有权限时按未同意处理
        if (PermissionUtils.getTargetSdkVersion(target) < 23
                && !PermissionUtils.hasSelfPermissions(target, permissions)) {
            if (mIExternalPermissionRequest != null) {
                LogUtil.i("PermissionsDispatcher", "接口不为空--返回 状态 " + PermissionResultCode.REFUSED_RETRY);
                mIExternalPermissionRequest.onStateChanged(requestCode, PermissionResultCode.REFUSED_RETRY, permissions, grantResults);
            } else {
                LogUtil.i("PermissionsDispatcher", "接口为空--返回 状态 " + PermissionResultCode.REFUSED_RETRY);
            }
            return;
        }
        // Checked in this order: grants first, then the rationale flag, so a refusal with no
        // rationale to show is taken as permanent and any other refusal as retryable.
        if (PermissionUtils.verifyPermissions(grantResults)) { // 成功
            if (mIExternalPermissionRequest != null) {
                LogUtil.i("PermissionsDispatcher", "接口不为空--返回 1 状态 " + PermissionResultCode.SUCCESS);
                mIExternalPermissionRequest.onStateChanged(requestCode, PermissionResultCode.SUCCESS, permissions, grantResults);
            } else {
                LogUtil.i("PermissionsDispatcher", "接口为空--返回 状态 " + PermissionResultCode.SUCCESS);
            }
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, permissions)) {// 永久拒绝
            if (mIExternalPermissionRequest != null) {
                LogUtil.i("PermissionsDispatcher", "接口不为空--返回 状态 " + PermissionResultCode.PERMANENT_REFUSED);
                mIExternalPermissionRequest.onStateChanged(requestCode, PermissionResultCode.PERMANENT_REFUSED, permissions, grantResults);
            } else {
                LogUtil.i("PermissionsDispatcher", "接口为空--返回 状态 " + PermissionResultCode.PERMANENT_REFUSED);
            }
        } else {
            if (mIExternalPermissionRequest != null) {
                LogUtil.i("PermissionsDispatcher", "接口不为空--返回 状态 " + PermissionResultCode.REFUSED_RETRY);
                mIExternalPermissionRequest.onStateChanged(requestCode, PermissionResultCode.REFUSED_RETRY, permissions, grantResults);
            } else {
                LogUtil.i("PermissionsDispatcher", "接口为空. onFailure  " + PermissionResultCode.REFUSED_RETRY);
            }
        }
    }

    /**
     * Contract that ShowPermissionRequest fulfils: onSucceed resumes the pending request and
     * onFail abandons it.
     */
    public interface IPermissionRequest {
        /**
         * 成功
         */
        void onSucceed();

        /**
         * 失败
         */
        void onFail();
    }
}
