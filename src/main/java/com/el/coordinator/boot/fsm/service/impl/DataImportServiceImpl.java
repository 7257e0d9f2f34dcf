/*
 * Runs template-driven Excel imports. Each import passes a template check and takes a per-template
 * concurrency slot, then saves an import record and parses the whole file. Small files are
 * imported within the request. Larger ones are imported in the background in batches, and their
 * progress is cached so getImportRate can read it. Every branch that ends an import after the slot
 * is taken goes through afterImport, which writes the result and frees the slot. At startup,
 * records still listed as unfinished are closed as failed.
 */
package com.el.coordinator.boot.fsm.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.convert.TmplImportConvert;
import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO.SyncResult;
import com.el.coordinator.boot.fsm.service.DataImportService;
import com.el.coordinator.boot.fsm.service.FileUserService;
import com.el.coordinator.boot.fsm.service.importdata.DataImport;
import com.el.coordinator.boot.fsm.support.DataImportServiceFactory;
import com.el.coordinator.boot.fsm.support.FsmTmplSupport;
import com.el.coordinator.boot.fsm.util.excel.ExcelImportUtil;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.exception.BusinessException;
import com.el.coordinator.file.business.dto.ImportRateDTO;
import com.el.coordinator.file.business.dto.TmplDTO;
import com.el.coordinator.file.business.param.ImportResultDTO;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class DataImportServiceImpl implements DataImportService {
    private static final Logger log = LoggerFactory.getLogger(DataImportServiceImpl.class);

    @Autowired
    private FsmTmplSupport fsmTmplSupport;

    @Autowired
    private DataImportServiceFactory dataImportServiceFactory;

    /**
     * Optional bean: when absent, import records are saved with a null user.
     */
    @Autowired(required = false)
    private FileUserService fileUserService;

    @PostConstruct
    private void init() {
        // Runs in the background so startup is not delayed. Each id returned by getUnFinished is
        // closed as failed with a fixed message. Its success count is taken from the cached
        // progress, so rows already imported are still counted.
        CompletableFuture.runAsync(() -> {
            List<Long> importIds = fsmTmplSupport.getUnFinished();
            if(CollUtil.isNotEmpty(importIds)) {
                for (Long id : importIds) {
                    ImportRateDTO rateDTO = fsmTmplSupport.getImportRateFromCache(id);
                    ImportResultDTO resultDTO = ImportResultDTO.builder()
                            .success(false)
                            .failMsg("系统异常停止")
                            .build();
                    if (rateDTO != null) {
                        resultDTO.setNumSuc(rateDTO.getCount());
                    }
                    fsmTmplSupport.updateImportResult(id, resultDTO);
                }
            }
        }).exceptionally(throwable -> {
            log.warn("处理未导入结束的失败", throwable);
            return null;
        });
    }

    @Override
    public ResponseEntity<InputStreamResource> downloadByCode(String code) {
        return fsmTmplSupport.downloadByCode(code);
    }

    @Override
    public ApiResult<ImportResultRespVO> importData(String code, MultipartFile dataFile) {
        TmplDTO tmplDTO = fsmTmplSupport.getTmplByCode(code);
        String msg = validateBeforeImport(tmplDTO);
        if(msg != null) {
            return ApiResult.fail(msg);
        }

        // The record is saved only after validation, so a template that fails the checks leaves no
        // import record.
        Long importId = null;
        try {
            importId = saveImportRecord(tmplDTO, dataFile);
        } catch (Exception exception) {
            // No record was saved, so importId is null and afterImport only frees the concurrency
            // slot.
            afterImport(tmplDTO, null, null, ExceptionUtil.getRootCause(exception).getMessage());
            return ApiResult.fail("导入失败，文件服务器异常");
        }
        DataImport<Object> dataImportService = dataImportServiceFactory.getDataImportService(code);
        ImportResultRespVO respVO = null;
        try {
            respVO = startImport(importId, tmplDTO, dataFile, dataImportService);
        } catch (Exception exception) {
            log.error("导入失败", exception);
            afterImport(tmplDTO, importId, 0L, ExceptionUtil.getRootCause(exception).getMessage());
            // Only a BusinessException's text (empty file, row limit, parse failure) reaches the
            // caller. Any other error gets the plain message.
            return ApiResult.fail("导入失败" + (exception instanceof BusinessException ? "，"+exception.getMessage() : ""));
        }
        // Background imports write their own result when they complete, so only synchronous ones
        // are closed here. The record counts as successful when the joined failure text is blank.
        if(Boolean.TRUE.equals(respVO.getSync())) {
            afterImport(tmplDTO, importId, Long.valueOf(ObjectUtil.defaultIfNull(respVO.getSyncResult().getNumSuccess(), 0)), CollUtil.join(respVO.getSyncResult().getFailRecords(), "；"));
        }
        return ApiResult.ok(respVO);
    }

    @Override
    public ApiResult<ImportRateRespVO> getImportRate(Long id) {
        ImportRateDTO rateDTO = null;
        try {
            // A running background import keeps its progress in the cache, and the cache entry is
            // removed when it completes. A miss then falls back to the stored record.
            rateDTO = fsmTmplSupport.getImportRateFromCache(id);
            if (rateDTO == null) {
                rateDTO = fsmTmplSupport.getImportRate(id);
            }
        } catch (Exception exception) {
            log.error("查询导入进度失败", exception);
            return ApiResult.fail("查询导入进度失败");
        }
        if (rateDTO == null) {
            return ApiResult.fail("导入记录不存在");
        }
        ImportRateRespVO respVo = TmplImportConvert.INSTANCE.dto2Vo(rateDTO);
        // Whole percent, truncated: 7 of 30 rows gives 23.33, shown as "23%". A record with no
        // total (refused before its rows were counted) shows "0%".
        long total = ObjectUtil.defaultIfNull(rateDTO.getTotal(), 0L);
        respVo.setRate((total == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(1.0 *ObjectUtil.defaultIfNull(rateDTO.getCount(), 0L) / total * 100).setScale(0, RoundingMode.DOWN)) +"%");
        return ApiResult.ok(respVo);
    }

    private Long saveImportRecord(TmplDTO tmplDTO, MultipartFile dataFile) {
        if(fileUserService == null) {
            return fsmTmplSupport.saveImportRecord(tmplDTO.getCode(), dataFile, null);
        } else {
            return fsmTmplSupport.saveImportRecord(tmplDTO.getCode(), dataFile, fileUserService.currentUser());
        }
    }

    private boolean updateLimiter(TmplDTO tmplDTO, boolean add) {
        // Applies a step of 1 against the template's concurrent limit, taking a slot when add is
        // true and giving one back when false. The boolean result is checked only when taking a
        // slot.
        return FsmTmplSupport.updateLimiter(tmplDTO.getCode(), tmplDTO.getConcurrentLimit().toString(), 1, add);
    }

    private String validateBeforeImport(TmplDTO tmplDTO) {
        // The cheap checks come first, so a template that fails them never takes a concurrency
        // slot.
        if(tmplDTO == null || Boolean.FALSE.equals(tmplDTO.getEnabled())) {
            return "导入模板不存在或未启用";
        }
        if(!dataImportServiceFactory.isSupport(tmplDTO.getCode())) {
            return "未发现有效的数据导入服务";
        }
        if(!updateLimiter(tmplDTO, true)) {
            return "当前访问用户过多，请稍后再试";
        }
        return null;
    }

    /**
     * The success flag is derived from msg: a null or blank message means success.
     */
    private void afterImport(TmplDTO tmplDTO, Long importId, Long numSuc, String msg) {
        // A failure while writing the result is only logged, so the slot release below still runs.
        try {
            if(importId != null) {
                ImportResultDTO importResultDTO = ImportResultDTO.builder()
                        .success(StrUtil.isBlank(msg))
                        .numSuc(numSuc)
                        .failMsg(msg)
                        .build();
                fsmTmplSupport.updateImportResult(importId, importResultDTO);
            }
        } catch (Exception exception) {
            log.error("更新导入记录结果失败", exception);
        }
        updateLimiter(tmplDTO, false);
    }

    /**
     * The file is read in full into typed rows, starting after the service's header row. Any
     * reading or parsing error is rethrown as a BusinessException with a fixed message, so
     * importData shows that message to the user.
     */
    private List<Object> analyseData(MultipartFile dataFile, DataImport<Object> dataImportService) {
        try {
            return ExcelImportUtil.instance(dataFile.getInputStream())
                    .headRow(dataImportService.getHeadRow())
                    .dataType(dataImportService.getDataType(), dataImportService.getFieldTypeRow())
                    .readAllSync();
        } catch (Exception e) {
            log.error("解析导入数据失败", e);
            throw new BusinessException("解析导入数据失败");
        }
    }

    private ImportResultRespVO startImport(Long importId, TmplDTO tmplDTO, MultipartFile dataFile, DataImport<Object> dataImportService) {
        List<Object> dataList = analyseData(dataFile, dataImportService);
        int total = dataList.size();
        // These exceptions reach importData, which records them as the import's failure and frees
        // the slot.
        if(total == 0) {
            throw new BusinessException("导入数据为空");
        }
        // A dataLimitPer of -1 means no row limit. With a limit of 1000, a file of 1001 rows is
        // refused before anything is imported.
        if(tmplDTO.getDataLimitPer() != -1 && total > tmplDTO.getDataLimitPer()) {
            throw new BusinessException("每次最多允许导入" + tmplDTO.getDataLimitPer() + "条");
        }
        // The total is stored before any rows run, so progress queries have a denominator.
        fsmTmplSupport.updateImportNum(importId, (long) total);

        // An asyncThreshold of -1 keeps every import synchronous. With a threshold of 500, a file
        // of 499 rows runs here and a file of 500 runs in the background.
        if(tmplDTO.getAsyncThreshold() == -1 || total < tmplDTO.getAsyncThreshold()) {
            SyncResult syncResult = dataImportService.execute(dataList, dataImportService.getHeadRow() + 1);
            return ImportResultRespVO.builder()
                    .sync(true)
                    .syncResult(syncResult)
                    .build();
        } else {
            // The request returns at once with the import id. On completion the cached progress is
            // dropped, and the final result is written together with the slot release. If the
            // background task throws, the import is recorded with zero successes and the root
            // cause as its message.
            CompletableFuture.supplyAsync(() -> importAsync(importId, dataImportService, dataList)).whenComplete((ret, throwable) -> {
                fsmTmplSupport.removeImportRate(importId);
                if(throwable == null) {
                    afterImport(tmplDTO, importId, Long.valueOf(ret.getNumSuccess()), String.join("；", ret.getFailRecords()));
                } else {
                    afterImport(tmplDTO, importId, 0L, ExceptionUtil.getRootCause(throwable).getMessage());
                    log.error("导入数据时出现异常：", throwable);
                }
            });

            return ImportResultRespVO.builder()
                    .sync(false)
                    .asyncResult(ImportResultRespVO.AsyncResult.builder().importId(importId).build())
                    .build();
        }
    }


    /**
     * Imports rows in batches of 10 and stores running totals in the cache after each batch. An
     * exception in a batch is only logged, so its rows count neither as successes nor as failure
     * records.
     */
    private SyncResult importAsync(Long importId, DataImport<Object> dataImportService, List<Object> dataList) {
        int total = dataList.size();
        int size = 10;
        int start = 0;
        int numSuc = 0;
        List<String> fail = new ArrayList<>(1024);
        int i = 0;
        while(true) {
            start = i * size;
            try {
                // The second argument is the sheet row of the batch's first record. For example,
                // with headRow 2 and start 10 it is 13, so row numbers in failure texts match the
                // file.
                SyncResult tempResult = dataImportService.execute(dataList.subList(start, Math.min(start + size, total)), dataImportService.getHeadRow() + 1 + start);
                numSuc += ObjectUtil.defaultIfNull(tempResult.getNumSuccess(), 0);
                if(CollUtil.isNotEmpty(tempResult.getFailRecords())) {
                    fail.addAll(tempResult.getFailRecords());
                }
            } catch (Exception exception) {
                log.error("导入失败", exception);
            }
            // a failed batch must still count towards completion, otherwise the loop never ends
            boolean finish = start + size >= total;
            fsmTmplSupport.storeImportRate(importId, ImportRateDTO.builder().total((long) total).count((long) numSuc).tmplCode(dataImportService.getTmplCode()).build());
            if(finish) {
                return SyncResult.builder().total(total).numSuccess(numSuc).failRecords(fail).build();
            }
            i++;
        }

    }
}
