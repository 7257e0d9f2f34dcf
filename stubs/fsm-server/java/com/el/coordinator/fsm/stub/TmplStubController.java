/*
 * Reads the templates once from fsm-stub/templates.json in the constructor and keeps import
 * records in a map keyed by ids from an increasing counter. Both record changes go through update,
 * which fails on an unknown id. getRecords hands the live map to the tests.
 */
package com.el.coordinator.fsm.stub;

import cn.hutool.core.util.ObjectUtil;

import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.file.business.dto.ImportRateDTO;
import com.el.coordinator.file.business.dto.TmplDTO;
import com.el.coordinator.file.business.param.ImportResultDTO;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.core.io.ClassPathResource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stand-in (stubs/) for the FSM server's template calls: templates, their workbooks and the
 * import records.
 */
@RestController
@RequestMapping("/api/tmpl")
public class TmplStubController {

    private final Map<String, TmplDTO> tmpls = new ConcurrentHashMap<>();

    private final Map<Long, ImportRecord> records = new ConcurrentHashMap<>();

    private final AtomicLong recordIds = new AtomicLong();

    public TmplStubController(ObjectMapper objectMapper) throws IOException {
        List<TmplDTO> list = objectMapper.readValue(new ClassPathResource("fsm-stub/templates.json").getInputStream(),
                new TypeReference<List<TmplDTO>>() {
                });
        list.forEach(tmpl -> tmpls.put(tmpl.getCode(), tmpl));
    }

    /**
     * An unknown code answers success with no data.
     */
    @GetMapping("/byCode/{code}")
    public ApiResult<TmplDTO> getByCode(@PathVariable String code) {
        return ApiResult.ok(tmpls.get(code));
    }

    @GetMapping("/{code}/download")
    public ResponseEntity<byte[]> download(@PathVariable String code) throws IOException {
        ClassPathResource workbook = new ClassPathResource("fsm-stub/tmpl/" + code + ".xlsx");
        if (!tmpls.containsKey(code) || !workbook.exists()) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(code + ".xlsx").build().toString())
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(StreamUtils.copyToByteArray(workbook.getInputStream()));
    }

    @PostMapping("/{code}/importRecord")
    public ApiResult<Long> saveImportRecord(@PathVariable String code, @RequestParam(required = false) Long userId,
                                            @RequestParam(required = false) String userName,
                                            @RequestParam MultipartFile file) {
        if (!tmpls.containsKey(code)) {
            return ApiResult.fail("模板不存在");
        }
        ImportRecord record = new ImportRecord();
        record.setId(recordIds.incrementAndGet());
        record.setTmplCode(code);
        record.setUserId(userId);
        record.setUserName(userName);
        record.setFileName(file.getOriginalFilename());
        records.put(record.getId(), record);
        return ApiResult.ok(record.getId());
    }

    @PatchMapping("/{id}/numTotal")
    public ApiResult<Long> updateNumTotal(@PathVariable Long id, @RequestParam Long numTotal) {
        return update(id, record -> record.setNumTotal(numTotal));
    }

    @PatchMapping("/{id}/importRecord")
    public ApiResult<Long> updateImportResult(@PathVariable Long id, @RequestBody ImportResultDTO result) {
        return update(id, record -> {
            record.setSuccess(result.getSuccess());
            record.setNumSuc(ObjectUtil.defaultIfNull(result.getNumSuc(), record.getNumSuc()));
            record.setFailMsg(result.getFailMsg());
            record.setFinish(true);
        });
    }

    /**
     * An unknown id answers success with no data.
     */
    @GetMapping("/{id}/importRate")
    public ApiResult<ImportRateDTO> getImportRate(@PathVariable Long id) {
        ImportRecord record = records.get(id);
        return ApiResult.ok(record == null ? null : ImportRateDTO.builder().finish(record.isFinish())
                .total(record.getNumTotal()).count(record.getNumSuc()).tmplCode(record.getTmplCode()).build());
    }

    @GetMapping("/import/unfinished")
    public ApiResult<List<Long>> getUnfinished() {
        return ApiResult.ok(records.values().stream().filter(record -> !record.isFinish())
                .map(ImportRecord::getId).sorted().collect(Collectors.toList()));
    }

    public Map<Long, ImportRecord> getRecords() {
        return records;
    }

    private ApiResult<Long> update(Long id, Consumer<ImportRecord> change) {
        ImportRecord record = records.get(id);
        if (record == null) {
            return ApiResult.fail("导入记录不存在");
        }
        change.accept(record);
        return ApiResult.ok(id);
    }

    @Data
    public static class ImportRecord {
        private Long id;
        private String tmplCode;
        private Long userId;
        private String userName;
        private String fileName;
        private Long numTotal = 0L;
        private Long numSuc = 0L;
        private Boolean success;
        private String failMsg;
        private boolean finish;
    }
}
