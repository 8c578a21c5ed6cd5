/*
 * Gives empty bodies for three IonDialogClickListener callbacks, so subclasses override only the
 * ones they need.
 */
package com.video.chat.baseui.tools.permission

/**
 * 当需要进行关闭时才需要重新实现方法
 */
abstract class SimpleIonDialogClickListener : PermissionsDialogV2.IonDialogClickListener {

    override fun onPermissionResult(
        hasPermissions: Boolean,
        typeV2: PermissionsTypeV2?,
        intervalTime: Long
    ) {
    }

    override fun onDismiss() {

    }

    override fun onExternalDismiss() {

    }

}
