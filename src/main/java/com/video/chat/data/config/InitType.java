package com.video.chat.data.config;

/**
 * 用于APP初始化全流程判断异常
 */
public enum InitType {
    /**
     * None means initialization has not run yet; every later value is an outcome of a run.
     */
    None, // 默认值 需要进行初始化操作
    Normal, // 正常初始化
    SysVersionError, // 系统版本号过低
    SdCardErrorOfPermission, // 因为没有权限造成sd卡异常
    SdCardError, // sd卡异常
    ResolutionError, // 分辨率错误
    SdCardSmallError, // sd卡可用内存不足
    AppConfigError, // app 配置错误
    DeviceConfigError, // device配置错误
    ServerConfigError, // 服务启动配置错误
    UnknownError
}
