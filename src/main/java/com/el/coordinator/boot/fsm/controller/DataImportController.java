/*
 * REST endpoints under /com/import that pass each request straight to DataImportService: download
 * an import template by its code, import a data file against a template, and poll an import's
 * progress by its record id. Each method returns the service's result unchanged, so status codes
 * and response bodies are decided by the service.
 */
package com.el.coordinator.boot.fsm.controller;

import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;
import com.el.coordinator.boot.fsm.service.DataImportService;
import com.el.coordinator.core.common.api.ApiResult;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 数据导入服务
 *
 */
@Api(tags = "数据导入服务")
@ApiSupport(author = "chen lan", order = 2)
@RestController
@RequestMapping(value = "/com/import", produces = MediaType.APPLICATION_JSON_VALUE)
public class DataImportController {
    /**
     * Field-injected, so the controller relies on the container to set it before any request
     * arrives.
     */
    @Autowired
    private DataImportService importService;

    /**
     * This produces value overrides the class-level JSON type, so the template download answers
     * with a binary stream.
     */
    @GetMapping(value = "/{tmplCode}/tmpl", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ApiOperation(value = "下载导入模板")
    @ApiOperationSupport(order = 1)
    @ApiImplicitParams(
            @ApiImplicitParam(name = "tmplCode", value = "模板编号", required = true)
    )
    public ResponseEntity<InputStreamResource> downloadTmpl(@PathVariable String tmplCode) {
        return importService.downloadByCode(tmplCode);
    }

    @PostMapping(value = "/{tmplCode}/data")
    @ApiOperation(value = "根据模板导入数据")
    @ApiOperationSupport(order = 2)
    @ApiImplicitParams({
            @ApiImplicitParam(name = "tmplCode", value = "模板编号", required = true),
            @ApiImplicitParam(name = "file", value = "数据文件", required = true)
    })
    public ApiResult<ImportResultRespVO> importData(@PathVariable String tmplCode, MultipartFile file) {
        // The file parameter has no annotation; Spring binds it from the multipart part named
        // file, and it is null when that part is missing.
        return importService.importData(tmplCode, file);
    }

    @GetMapping(value = "/{importId}/rate")
    @ApiOperation(value = "查询导入进度")
    @ApiOperationSupport(order = 3)
    @ApiImplicitParams(
            @ApiImplicitParam(name = "importId", value = "导入记录标识", required = true)
    )
    public ApiResult<ImportRateRespVO> getImportRate(@PathVariable Long importId) {
        // importId must parse as a Long; a non-numeric path segment is rejected before this method
        // runs.
        return importService.getImportRate(importId);
    }
}
