/*
 * Builds a lookup from template code to data import service out of the services passed to the
 * constructor. Callers check isSupport before asking for a service, because an unknown code
 * returns null.
 */
package com.el.coordinator.boot.fsm.support;

import cn.hutool.core.collection.CollUtil;

import com.el.coordinator.boot.fsm.service.importdata.DataImport;
import com.el.coordinator.core.common.exception.BusinessException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据导入工厂对象
 *
 */
public class DataImportServiceFactory {

    private static final Logger log = LoggerFactory.getLogger(DataImportServiceFactory.class);

    /**
     * Filled only during construction; reads afterwards do not change it.
     */
    private final Map<String, DataImport<?>> dataImportMap = new HashMap<>(64);

    public DataImportServiceFactory(List<DataImport<?>> dataImportList) {
        init(dataImportList);
    }

    public boolean isSupport(String tmplCode) {
        return this.dataImportMap.containsKey(tmplCode);
    }

    @SuppressWarnings("unchecked")
    public <T> DataImport<T> getDataImportService(String tmplCode) {
        // The cast is unchecked, so the caller's T must match the service's real data type. An
        // unknown code returns null.
        return (DataImport<T>) this.dataImportMap.get(tmplCode);
    }

    private void init(List<DataImport<?>> dataImportList) {
        // A null or empty list leaves the map empty, so isSupport is false for every code.
        if (CollUtil.isEmpty(dataImportList)) {
            return;
        }
        for (DataImport<?> dataImport : dataImportList) {
            // Two services with the same template code stop construction with an exception instead
            // of one replacing the other.
            if (dataImportMap.containsKey(dataImport.getTmplCode())) {
                throw new BusinessException("存在重复的数据导入服务：" + dataImport.getTmplCode());
            }
            dataImportMap.put(dataImport.getTmplCode(), dataImport);
        }
    }

}
