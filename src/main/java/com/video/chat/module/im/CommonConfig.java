/*
 * Groups constants shared by the IM module: the reasons a user was banned, the reasons a call was
 * hung up, and general notification codes. The nested interfaces only namespace the values. Their
 * fields are implicitly public static final, so they are compile-time constants.
 */
package com.video.chat.module.im;

/**
 * 项目公共配置，所有字段均为公开常量
 */
public interface CommonConfig {
    /**
     * 用户封停原因
     */
    interface EventUserForbidden {
        /**
         * 管理员封停
         */
        String FB_WORKING = "fbWorking";

        /**
         * 登陆接口
         */
        String FB_LOGIN = "fbLogin";

        /**
         * 设备错误
         */
        String FB_DEVICE = "fbDevice";
    }

    /**
     * 呼叫接听挂断常量
     */
    interface EventUserHangUpReason {


        /**
         * 网络不良
         */
        String HANG_UP_NETWORK_ERROR = "networkError";

        /**
         * 余额不足
         */
        String HANG_UP_GOLD_NOT_ENOUGH = "goldNotEnough";

        /**
         * 通话进行中，手动挂断
         */
        String HANG_UP_STOP_CHAT = "stopChat";

        /**
         * 通话进行中，服务器踢您
         */
        String HANG_UP_KICK_CHAT = "kickChat";

        /**
         * 用户忙碌，检测到对方占线
         */
        String HANG_UP_BUSY_CALL = "busyCall";


        /**
         * 等待超时了
         */
        String HANG_UP_WAIT_TIME_OUT = "waitTimeout";

        /**
         * 主动取消聊天
         */
        String HANG_UP_CANCEL_CHAT = "cancelChat";

        /**
         * 对方拒接了
         */
        String HANG_UP_REJECT_RECEIVED = "rejectReceived";
    }

    /**
     * Unlike the string groups above, these are int codes, so they are matched by value rather
     * than with equals.
     */
    interface EventGeneralNotify {
        
        //用户购买了销毁卡
        int USER_BUY_BURN_READ_MESSAGE = 1;
    }

}
