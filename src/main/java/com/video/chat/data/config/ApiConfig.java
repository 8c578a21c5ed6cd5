/*
 * Holds server endpoint paths as string constants, grouped by feature: app setup and upload,
 * messaging login, user accounts, anchors, chat, recharge and trade, static pages and anchor
 * withdrawals. Every value starts with a slash, so callers join it to a base address. TRADE and
 * PAY_TRADEE hold the same path. CHAT_HANG_UP is a sub-path of CHAT_SESSION. CHAT_CHAT_RECORD and
 * CHAT_RECORDS differ only by a trailing "s".
 */
package com.video.chat.data.config;

public class ApiConfig {

    public final static String INIT_CONFIG = "/api/app/config";
    public final static String PUSH_DEVICE = "/api/push/register";
    public final static String UPLOAD = "/api/upload";
    public final static String PRE_UPLOAD = "/api/pre/upload";
    public final static String TENCENT_IM_LOGIN = "/api/user/im";
    public final static String USER_BLACK = "/api/user/blacklist";
    public final static String USER_REPORT = "/api/report";
    public final static String USER_FEEDBACK = "/api/feedback";

    public final static String CALLBACK_PAYMENT_GOOGLE = "/api/callback/payment/google";

    public final static String TRANSLATE_TEXT = "/api/app/translate";

    /***用户***/
    public final static String USER_LOGIN = "/api/account/login";
    public final static String USER_LOGOUT = "/api/account/logout";
    /**
     * Login, logout and register sit under /api/account, while the password reset path sits
     * further down under /api/account/email.
     */
    public final static String USER_REGISTER = "/api/account/register";
    public final static String USER_INFORMATION = "/api/user/information";
    //修改密码
    public final static String USER_FORGET_PASSWORD = "/api/account/email/password/forget";

    /******************主播*********************/
    public final static String ANCHOR_LIST = "/api/anchor/list";
    // 主播申请
    public static final String ANCHOR_APPLY = "/api/anchor/apply";
    /******************私信聊天*********************/
    public final static String PRIVATE_CHAT = "/api/private/chat";

    /******************视频聊天*********************/
    public final static String VIDEO_CALL = "/api/video/call";

    /******************视频聊天*********************/
    public final static String CHAT_START = "/api/chat/start";

    /******************视频聊天记录*********************/
    public final static String CHAT_CHAT_RECORD = "/api/chat/record";

    /******************大家都在看记录*********************/
    public final static String BURN_CHAT = "/api/burn/chat";

    /******************充值记录*********************/
    public final static String GOLD_RECHARGE = "/api/gold/recharge";

    /******************订单状态轮训*********************/
    public final static String TRADE = "/api/trade";

    /******************视频留言记录*********************/
    public final static String CHAT_RECORDS = "/api/chat/records";

    /******************视频聊天*********************/
    public final static String CHAT_SESSION = "/api/chat/session";

    // 视频聊天结束
    public final static String CHAT_HANG_UP = "/api/chat/session/result";
    /**
     * ANCHOR_WORKING and USER_WORKING_TIME are separate paths, one under /api/anchor and one under
     * /api/user.
     */
    public final static String ANCHOR_WORKING = "/api/anchor/working";
    public final static String USER_WORKING_TIME = "/api/user/working/time";

    //支付
    public final static String PAY_TRADEE = "/api/trade";

    /******************隐私*********************/
    public static final String PRIVACY_URL = "/static/privacy.html";

    /**
     * The three static pages are HTML files under /static, outside the /api prefix that every
     * other path here uses.
     */
    public static final String AGREEMENT_URL = "/static/agreement.html";

    public static final String WITHDRAW_URL = "/static/withdraw.html";

    /*******主播备注*********/
    public static final String ANCHOR_COMMENT = "/api/anchor/comment";
    /**
     * The withdraw request and its records share the /api/anchor/withdraw prefix; WITHDRAW_URL
     * above is a separate static page.
     */
    public static final String ANCHOR_WITHDRAW = "/api/anchor/withdraw";
    public static final String ANCHOR_WITHDRAW_RECORDS = "/api/anchor/withdraw/records";

    public static final String ANCHOR_LIKE = "/api/anchor/like";

}
