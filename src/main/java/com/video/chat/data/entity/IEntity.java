package com.video.chat.data.entity;

import org.json.JSONObject;

/**
 * Implementing classes build themselves through initSelf and report through assertSelfNonNull
 * whether the required fields were filled.
 */
public interface IEntity extends Cloneable {
    /**
     * 初始操作
     * !!!一般情况的的构造函数必须以该方法接替用户User对象建立过程
     * !!!非继承类请使用final
     * 实体必须重写的方法,空对象必须赋予有效值
     *
     * @param simpleJsonObject JSONOBJECT.kv
     */
    void initSelf(JSONObject simpleJsonObject);

    /**
     * 表示真正被创建,尤其指部分应该被赋予有效值的属性存在
     *
     * @return true=its solid
     */
    boolean assertSelfNonNull();
}
