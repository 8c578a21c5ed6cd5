/*
 * Holds the integer result codes returned by API requests, grouped by area: request validation and
 * permission (1000xx), gold and user lookup (4000xx), login and registration (4001xx), chat,
 * one-to-one calls (4002xx), translation and third-party login. hasBaseNetError splits off low
 * codes, which it treats as base network errors.
 */
package com.video.chat.data.config;

/**
 * 接口请求返回码统一配置
 */
public final class ErrorCodeConfig {
    //公共权益错误异常
    public static final int TIME_ERROR = 100001;
    public static final int SIGNATURE_ERROR = 100002;
    public static final int PARAMS_ERROR = 100003;
    public static final int PARAMS_SIGNATURE_ERROR = 100004;
    public static final int HTTP_VISITORS_NOT_PERMISSION = 100005;

    //金币
    public static final int HTTP_GOLD_NOT_ENOUGH = 400009;//金币不足
    public static final int HTTP_CALL_NO_MONEY = 400010;//没有足够的金币用于咨询
    public static final int IS_FREE_PRODUCT = 400013;//交易的商品已经是免费的
    public static final int HTTP_USER_NOT_EXIST = 400004;

    //login || register || logout  code
    public static final int HTTP_OTHER_USER_NOT_EXIST = 400100;//为他人创建聊天链接时,找不到受邀请人
    public static final int HTTP_EMAIL_ALREADY_EXIT = 400101;//email 已注册
    public static final int HTTP_BE_FORBIDDEN = 400102;//账号被禁止登录,后台踢人封号
    public static final int HTTP_ACCOUNT_CANCELLED = 400108;//用户已注销
    public static final int HTTP_DISABLE_DEVICE = 400109;//账号被禁止登录,设备号和IP被禁
    public static final int HTTP_FORBIDDEN_LOGIN = 400110;//账号已被禁止登录,您已被列入黑名单
    public static final int HTTP_ANOTHER_DEVICE = 400111;//账号已被禁止登录,在另一设备上登录
    public static final int HTTP_PWD_FORMAT_ERROR = 400113;//注册:密码格式错误
    public static final int HTTP_EMAIL_FORMAT_ERROR = 400114;//注册:邮箱格式错误
    public static final int HTTP_EMAIL_LENGTH_ERROR = 400117;//注册:邮箱长度超过最大值
    /**
     * Shares the value 400102 with HTTP_BE_FORBIDDEN, so a check for one also matches the other. A
     * switch over result codes cannot list both as case labels.
     */
    public static final int HTTP_CALL_PULL_BLACK = 400102;

    //聊天
    public static final int HTTP_CHAT_BE_FORBIDDEN = 400125;//账号被禁止发消息,后台禁止用户聊天

    //1v1
    public static final int HTTP_CALL_ERROR = 400200;//无效通话
    public static final int HTTP_CALL_NO_IN_WORK = 400201;//通话通道已经用完了
    public static final int HTTP_CALL_NO_PERMISSION = 400203;//私聊权限受限
    public static final int HTTP_CALL_ANCHOR_OFFLINE = 400209;//主播已下线
    public static final int HTTP_CALL_NOT_LIKE_ME = 400208;//对方不喜欢你

    //Translate
    public static final int TRANSLATE_LANGUAGE_UN_SUPPORT = 400800;//聊天语言不支持

    /**
     * The only negative code here, so hasBaseNetError returns true for it, since -99001 is below
     * 5.
     */
    public static final int NEED_PERFECT_INFO_FOR_THIRD_LOGIN = -99001;

    // isBaseNetError :  error codes below 5
    public static boolean hasBaseNetError(int errorCode) {
        // Any value under 5 counts, including zero and every negative: 4 and -99001 give true,
        // while 5 and 100001 give false.
        return errorCode < 5;
    }
}
