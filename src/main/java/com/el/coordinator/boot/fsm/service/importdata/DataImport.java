package com.el.coordinator.boot.fsm.service.importdata;

import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;

import java.util.List;

/**
 * 数据同步
 *
 * @param <T> 同步数据类型
 */
public interface DataImport<T> {

    /**
     * 获取数据模板
     *
     * @return 数据模板
     */
    String getTmplCode();

    /**
     * 获取数据类型
     *
     * @return 数据类型
     */
    Class<T> getDataType();

    /**
     * 获取列表头 Excel 行号（默认第 2 行）
     *
     * @return int 标题行
     */
    default int getHeadRow() {
        // Both rows default to 2, so the header and field-type row share the same Excel row unless
        // an implementation overrides one of them.
        return 2;
    }

    /**
     * 获取字段类型 Excel 行号（默认第 2 行）
     *
     * @return int 字段类型行
     */
    default int getFieldTypeRow() {
        return 2;
    }

    /**
     * 执行数据导入
     *
     * @param dataList 待导入的数据
     * @param importId 导入批次
     * @return 导入结果
     */
    ImportResultRespVO.SyncResult execute(List<T> dataList, int importId);

}
