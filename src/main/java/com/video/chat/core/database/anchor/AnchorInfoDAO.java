package com.video.chat.core.database.anchor;

import com.video.chat.module.user.entity.AnchorInfo;

import java.util.List;

/**
 * Recently seen anchors, kept as one row per uid and listed newest first by time.
 */
public interface AnchorInfoDAO {

    /**
     * 批量查询精彩公播列表
     * 
     * @param row 最终结果集合行数
     * @return 精彩公播列表
     */
    List<AnchorInfo> queryALLAnchorInfo(int row);



    /**
     * 插入或者更新精彩公播数据
     *
     * @param userinfo 精彩公播数据
     */
    void updateOrInsertRecentAnchorInfo(AnchorInfo userinfo);

    /**
     * 根据条件删除精彩公播数据
     *
     * @param toUid  精彩公播的uid
     */
    boolean deleteAnchorInfo(int toUid);

}
