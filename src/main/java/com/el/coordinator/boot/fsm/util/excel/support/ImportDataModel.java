package com.el.coordinator.boot.fsm.util.excel.support;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

/**
 * 导入数据的一个批次
 */
@Data
@AllArgsConstructor
public class ImportDataModel {

    /**
     * 是否是最后一批
     */
    private boolean finish;

    /**
     * 本批数据，回调返回后即被清空，需保留时请复制
     */
    private List<Object> dataList;
}
