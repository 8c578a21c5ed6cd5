/*
 * Lists the permission-prompt variants that PermissionsDialogV2 renders. Each bundles a title and
 * a text string resource, an optional permission-name resource, a permissionType that picks which
 * permission rows show, and a type that picks the button label. The first four constants show
 * camera and microphone rows (permissionType 0) and the last four only the camera row (1); all
 * eight share the same strings, no permission-name resource and type 0.
 */
package com.video.chat.baseui.tools.permission;

import com.video.chat.baseui.R;

public enum PermissionsTypeV2 {

    CAMERA_MICROPHONE_DETECTION(R.string.permissions_content, R.string.permissions_desc, -1, 0, 0),
    CAMERA_MICROPHONE_REJECT(R.string.permissions_content, R.string.permissions_desc, -1, 0, 0),
    CAMERA_MICROPHONE_REJECT_ALWAYS(R.string.permissions_content, R.string.permissions_desc, -1, 0, 0),
    CAMERA_MICROPHONE_NEED(R.string.permissions_content, R.string.permissions_desc, -1, 0, 0),

    CAMERA_DETECTION(R.string.permissions_content, R.string.permissions_desc, -1, 1, 0),
    CAMERA_REJECT(R.string.permissions_content, R.string.permissions_desc, -1, 1, 0),
    CAMERA_REJECT_ALWAYS(R.string.permissions_content, R.string.permissions_desc, -1, 1, 0),
    CAMERA_NEED(R.string.permissions_content, R.string.permissions_desc, -1, 1, 0);

    /**
     * -1 in titleStringRes or permissionStringRes means none, so the dialog hides the title or
     * skips formatting the permission name into the text.
     */
    private final int titleStringRes, textStringRes, permissionStringRes, permissionType, type;

    PermissionsTypeV2(int titleStringRes, int textStringRes, int permissionStringRes, int permissionType, int type) {
        this.titleStringRes = titleStringRes;
        this.textStringRes = textStringRes;
        this.permissionStringRes = permissionStringRes;
        this.permissionType = permissionType;
        this.type = type;
    }

    public int getTitleStringRes() {
        return titleStringRes;
    }

    public int getTextStringRes() {
        return textStringRes;
    }

    public int getPermissionType() {
        return permissionType;
    }

    public int getPermissionStringRes() {
        return permissionStringRes;
    }

    public int getType() {
        return type;
    }
}
