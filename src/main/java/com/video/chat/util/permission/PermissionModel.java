/*
 * Maps permission enums to Android manifest permission strings and then to the String[] form that
 * the platform's request calls take. PermissionGroupModel expands one group into several
 * permission strings, PermissionsModel stands for a single permission, and both carry a string
 * resource id for a display label. The static getPermission(Enum...) merges any mix of the two
 * enums into an ordered map from permission string to the enum that first supplied it, and
 * getPermission(LinkedHashMap) then flattens that map's keys into an array, so callers run the two
 * in that order.
 */
package com.video.chat.util.permission;

import android.Manifest;
import android.text.TextUtils;

import com.video.chat.util.CollectionUtil;
import com.video.chat.util.LogUtil;
import com.video.chat.util.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PermissionModel {
    /**
     * Each constant stores a string resource id for its label; several constants share one id, so
     * LOCATION and LOCATION_BAIDU show the same label while expanding to different permission
     * lists.
     */
    public enum PermissionGroupModel {
        /**
         * 日历
         */
        CALENDAR(R.string.permission_model_calendar),
        /**
         * 相机
         */
        CAMERA(R.string.permission_model_camera),
        /**
         * 联系人
         */
        CONTACTS(R.string.permission_model_address),
        /**
         * 位置信息
         */
        LOCATION(R.string.permission_model_positioning),
        /**
         * 百度地图位置信息
         */
        LOCATION_BAIDU(R.string.permission_model_positioning),
        /**
         * 麦克风
         */
        MICROPHONE(R.string.permission_model_microphone),
        /**
         * 电话
         */
        PHONE(R.string.permission_model_phone),
        /**
         * 传感器
         */
        SENSORS(R.string.permission_model_sensor),
        /**
         * 短信
         */
        SMS(R.string.permission_model_SMS),
        /**
         * 外部存储空间
         */
        STORAGE(R.string.permission_model_storage);
        /**
         * A resource id from R.string, not text; it has to be resolved through a Context to show
         * the label.
         */
        private int mPermissionGroupName;

        private PermissionGroupModel(int permissionGroupName) {
            mPermissionGroupName = permissionGroupName;
        }

        public int getPermissionGroupName() {
            return mPermissionGroupName;
        }

        /**
         * @Description: 获取权限组对应的本地Manifest中权限名
         */

        protected ArrayList<String> getPermissions() {
            // Builds a fresh list on every call, so changing the returned list does not affect
            // later calls. The order inside each case is the order the permissions enter
            // getPermission's map; for example LOCATION_BAIDU puts READ_EXTERNAL_STORAGE first,
            // then both location permissions, then WRITE_EXTERNAL_STORAGE.
            ArrayList<String> per = new ArrayList<>();
            switch (this) {
                case CALENDAR:
                    per.add(Manifest.permission.READ_CALENDAR);
                    per.add(Manifest.permission.WRITE_CALENDAR);
                    break;
                case CAMERA:
                    per.add(Manifest.permission.CAMERA);
                    break;
                case CONTACTS:
                    per.add(Manifest.permission.READ_CONTACTS);
                    per.add(Manifest.permission.WRITE_CONTACTS);
                    per.add(Manifest.permission.GET_ACCOUNTS);
                    break;
                case LOCATION:
                    per.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    per.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    break;
                // Combines the location permissions with both external-storage permissions, so
                // asking for this group also asks for storage access.
                case LOCATION_BAIDU:
                    per.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    per.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    per.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    per.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                case MICROPHONE:
                    per.add(Manifest.permission.RECORD_AUDIO);
                    break;
                case PHONE:
                    per.add(Manifest.permission.READ_PHONE_STATE);
                    per.add(Manifest.permission.CALL_PHONE);
                    per.add(Manifest.permission.READ_CALL_LOG);
                    per.add(Manifest.permission.WRITE_CALL_LOG);
                    per.add(Manifest.permission.USE_SIP);
                    per.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
                    break;
                case SENSORS:
                    per.add(Manifest.permission.BODY_SENSORS);
                    break;
                case SMS:
                    per.add(Manifest.permission.SEND_SMS);
                    per.add(Manifest.permission.RECEIVE_SMS);
                    per.add(Manifest.permission.READ_SMS);
                    per.add(Manifest.permission.RECEIVE_WAP_PUSH);
                    per.add(Manifest.permission.RECEIVE_MMS);
                    break;
                case STORAGE:
                    per.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    per.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                default:
                    break;
            }
            return per;
        }
    }

    /**
     * Each constant stands for one manifest permission and its name matches that permission's
     * suffix, which is how getPermissions derives the full string; renaming a constant changes the
     * permission it requests.
     */
    public enum PermissionsModel {
        /**
         * 日历 访问
         */
        READ_CALENDAR(R.string.permission_model_calendar),
        /**
         * 日历 写
         */
        WRITE_CALENDAR(R.string.permission_model_calendar),
        /**
         * 相机
         */
        CAMERA(R.string.permission_model_camera),
        /**
         * 联系人
         */
        READ_CONTACTS(R.string.permission_model_address),
        /**
         * 写入联系人
         */
        WRITE_CONTACTS(R.string.permission_model_address),
        /**
         * 访问帐户（以前的帐户）
         */
        GET_ACCOUNTS(R.string.permission_model_account),
        /**
         * 定位
         */
        ACCESS_FINE_LOCATION(R.string.permission_model_positioning),
        /**
         * 访问粗略（基于网络）位置
         */
        ACCESS_COARSE_LOCATION(R.string.permission_model_positioning),
        /**
         * 录制音频
         */
        RECORD_AUDIO(R.string.permission_model_audio),
        /**
         * 读取电话状态和标识
         */
        READ_PHONE_STATE(R.string.permission_model_phone),
        /**
         * 直接呼叫电话号码
         */
        CALL_PHONE(R.string.permission_model_phone),
        /**
         * 阅读通话记录
         */
        READ_CALL_LOG(R.string.permission_model_phone),
        /**
         * 写通话记录
         */
        WRITE_CALL_LOG(R.string.permission_model_phone),
        /**
         * 添加语音邮件
         */
        ADD_VOICEMAIL(R.string.permission_model_voicemail),
        /**
         * 使用SIP
         */
        USE_SIP(R.string.permission_model_sip),
        /**
         * 查看并修改广播期间的呼出电话
         */
        PROCESS_OUTGOING_CALLS(R.string.permission_model_phone),
        /**
         * 阅读传感器数据
         */
        BODY_SENSORS(R.string.permission_model_sensor),
        /**
         * 发送短信
         */
        SEND_SMS(R.string.permission_model_SMS),
        /**
         * 接收短信
         */
        RECEIVE_SMS(R.string.permission_model_SMS),
        /**
         * 阅读短信
         */
        READ_SMS(R.string.permission_model_SMS),
        /**
         * 接收WAP推送
         */
        RECEIVE_WAP_PUSH(R.string.permission_model_SMS),
        /**
         * 接收彩信
         */
        RECEIVE_MMS(R.string.permission_model_SMS),
        /**
         * 读取来自外部存储器的内容
         */
        READ_EXTERNAL_STORAGE(R.string.permission_model_storage),
        /**
         * 写入外部存储器
         */
        WRITE_EXTERNAL_STORAGE(R.string.permission_model_storage);
        /**
         * String resource id for a display label; the phone-related constants share one id, while
         * GET_ACCOUNTS, ADD_VOICEMAIL and USE_SIP each have their own.
         */
        private int mPermissionName;

        private PermissionsModel(int permissionName) {
            mPermissionName = permissionName;
        }

        public int getPermissionName() {
            return mPermissionName;
        }

        /**
         * Prefixes the constant's name, so CAMERA yields android.permission.CAMERA. ADD_VOICEMAIL
         * is special-cased to the Manifest constant because that permission's string does not use
         * the android.permission. prefix.
         */
        public String getPermissions() {
            if (this == ADD_VOICEMAIL) {
                return Manifest.permission.ADD_VOICEMAIL;
            }
            return "android.permission." + name();
        }
    }

    /**
     * @Description: 检查参数中所有权限组对应的本地Manifest中权限名
     */
    public static LinkedHashMap<String, Enum> getPermission(Enum... permissions) {
        // A LinkedHashMap keeps keys in the order they were first added, so the request array
        // built from it follows the caller's argument order. Null or empty input gives an empty
        // map, never null.
        LinkedHashMap<String, Enum> mLinkedHashMap = new LinkedHashMap<>();
        if (permissions == null || permissions.length < 1) {
            return mLinkedHashMap;
        }
        // Null entries are skipped, and an enum of any other type falls through both branches and
        // adds nothing.
        for (Enum mEnum : permissions) {
            if (mEnum == null) {
                continue;
            }
            if (mEnum instanceof PermissionGroupModel) {
                PermissionGroupModel mPermissionGroupModel = (PermissionGroupModel) mEnum;
                ArrayList nArrayList = mPermissionGroupModel.getPermissions();
                if (!CollectionUtil.isEmpty(nArrayList)) {
                    Iterator iterator = nArrayList.iterator();
                    while (iterator.hasNext()) {
                        String nPermissionName = (String) iterator.next();
                        if (!TextUtils.isEmpty(nPermissionName)) {
                            // The first enum to supply a permission keeps it. Example:
                            // getPermission(LOCATION, LOCATION_BAIDU) adds the fine and coarse
                            // location keys mapped to LOCATION, then only the two storage keys
                            // mapped to LOCATION_BAIDU, four keys in all.
                            if (!mLinkedHashMap.containsKey(nPermissionName)) {
                                mLinkedHashMap.put(nPermissionName, mPermissionGroupModel);
                            }
                        }

                    }
                }
            } else if (mEnum instanceof PermissionsModel) {
                PermissionsModel mPermissionsModel = (PermissionsModel) mEnum;
                String permissionName = mPermissionsModel.getPermissions();
                if (!TextUtils.isEmpty(permissionName)) {
                    // Same first-wins rule for single permissions, so PermissionsModel.CAMERA
                    // passed after PermissionGroupModel.CAMERA leaves the key mapped to the group.
                    if (!mLinkedHashMap.containsKey(permissionName)) {
                        mLinkedHashMap.put(permissionName, mPermissionsModel);
                    }
                }
            }
        }
        return mLinkedHashMap;
    }

    public static String[] getPermission(LinkedHashMap<String, Enum> permissions) {
        // The zero-length array is both the empty result and the type hint for toArray; since it
        // cannot hold any element, toArray allocates a new array of exactly the list's size.
        String[] permissionsStr = new String[]{};
        if (permissions == null || permissions.size() == 0) {
            return permissionsStr;
        }
        ArrayList<String> permissionsTemp = new ArrayList<>();
        // Walks the entries in the map's insertion order; each key is logged and copied and the
        // enum values are dropped, so the result carries only permission strings.
        Iterator iterator = permissions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Object key = entry.getKey();
            // Non-String keys can only arrive through an unchecked raw map; they are skipped
            // rather than cast.
            if (key instanceof String) {
                String permissionTemp = (String) key;
                LogUtil.d("PermissionModel", permissionTemp);
                permissionsTemp.add(permissionTemp);
            }
        }
        if (permissionsTemp.size() > 0) {
            return permissionsTemp.toArray(permissionsStr);
        }
        return permissionsStr;
    }
}
