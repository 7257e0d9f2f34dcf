/*
 * Defines template-driven data import. A caller downloads a template by its code, then uploads a
 * filled file under the same code. When that import runs in the background, the caller polls its
 * progress with the import id returned in the result.
 */
package com.el.coordinator.boot.fsm.service;

import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;
import com.el.coordinator.core.common.api.ApiResult;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public interface DataImportService {
    
    /**
     * 下载模版
     * @param code 导入模版标识
     */
    ResponseEntity<InputStreamResource> downloadByCode(String code);
    
    /**
     * 导入方法
     * @param code 导入模版标识
     * @param dataFile 带导入的数据文件
     */
    ApiResult<ImportResultRespVO> importData(String code, MultipartFile dataFile);
    
    /**
     * 查询导入进度
     * @param id 导入标识
     */
    ApiResult<ImportRateRespVO> getImportRate(Long id);
    
}
