/*
 * Holds one decrypted page of point tasks and the last page number. Both fields are boxed and
 * start null, so a reply without them leaves null. A caller must check for null before reading the
 * page count or iterating the tasks.
 */
package cn.com.talrevex.dto.hsbc;

import cn.com.talrevex.thirdparty.dto.hsbc.HsbcPointTask;

import java.util.List;

/**
 * 汇丰积分任务列表响应（解密后），一次一页。
 * pageIndex按最后一页的页号读取：为1时只有一页，大于1时依次再查第2页至该页
 */
public class HsbcTaskListRespData {

    /** 最后一页的页号 */
    private Long pageIndex;

    /** 本页的积分任务 */
    private List<HsbcPointTask> pointTaskData;

    public Long getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(Long pageIndex) {
        this.pageIndex = pageIndex;
    }

    public List<HsbcPointTask> getPointTaskData() {
        return pointTaskData;
    }

    public void setPointTaskData(List<HsbcPointTask> pointTaskData) {
        this.pointTaskData = pointTaskData;
    }
}
