/*
 * Abstract payment record exposing its data, a data token and a profile id.
 */
package com.video.chat.module.pay.abs;

/**
 * 支付实体基类
 */
public abstract class PayAbsEntity {


    public abstract String getData();

    public abstract String getDataToken();

    public abstract String getProfileId();

}
