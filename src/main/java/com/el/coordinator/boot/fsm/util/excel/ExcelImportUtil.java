/*
 * Wraps an EasyExcel reader builder for importing one spreadsheet stream, set up to close the
 * stream after reading, trim cell text and skip empty rows. Callers get an instance, optionally
 * set the header row count and a target type, then call one read method. Without a target type,
 * readAllSync returns EasyExcel's own row data. Otherwise rows pass through a DataReadListener,
 * which either keeps every row for readAllSync or hands them to a consumer in batches for
 * readAllAsync. Configure everything before reading, because each read method registers the
 * listener held at the moment it is called.
 */
package com.el.coordinator.boot.fsm.util.excel;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.read.builder.ExcelReaderBuilder;
import com.el.coordinator.boot.fsm.util.excel.support.DataReadListener;
import com.el.coordinator.boot.fsm.util.excel.support.ImportDataModel;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Excel工具-导入
 *
 */
public class ExcelImportUtil {

    private final ExcelReaderBuilder excelReaderBuilder;
    private DataReadListener readListener;

    private ExcelImportUtil(InputStream inputStream) {
        excelReaderBuilder = EasyExcelFactory.read(inputStream)
                .autoCloseStream(true)
                .autoTrim(true)
                .ignoreEmptyRow(true);
    }

    /**
     * Excel工具-导入
     */
    public static ExcelImportUtil instance(InputStream inputStream) {
        return new ExcelImportUtil(inputStream);
    }

    /**
     * 标题行数
     */
    public ExcelImportUtil headRow(Integer headRow) {
        // headRowNumber tells EasyExcel how many leading rows go to invokeHead instead of invoke,
        // so an attribute row index only takes effect if that row falls within this count.
        excelReaderBuilder.headRowNumber(headRow);
        return this;
    }

    /**
     * 需要转换的数据类型
     */
    public ExcelImportUtil dataType(Class<?> dataType, List<String> dataTypeAttr) {
        // Column i is mapped to the i-th name in the list, so the names must follow the sheet's
        // column order.
        readListener = new DataReadListener(dataTypeAttr);
        readListener.setDataType(dataType);
        return this;
    }

    /**
     * 需要转换的数据类型
     */
    public ExcelImportUtil dataType(Class<?> dataType, Integer dataTypeAttr) {
        // Here the names are read from the header row at this 1-based position; a value below 1
        // makes the listener constructor throw BusinessException.
        readListener = new DataReadListener(dataTypeAttr);
        readListener.setDataType(dataType);
        return this;
    }

    /**
     * 全部读取，同步
     */
    public List<Object> readAllSync() throws Exception {
        if (readListener == null) {
            // With no listener there is no name mapping or bean conversion, and EasyExcel returns
            // its raw rows.
            return excelReaderBuilder.doReadAllSync();
        }
        // 不分批，全部数据留在列表中返回
        readListener.setDataSize(null);
        excelReaderBuilder.registerReadListener(readListener);
        // The read runs on the common pool, but get() blocks until it ends, so the call stays
        // synchronous and any failure during the read comes out of get().
        CompletableFuture<Boolean> completableFuture = CompletableFuture.supplyAsync(() -> {
            excelReaderBuilder.doReadAll();
            return readListener.isFinish();
        });
        if (Boolean.TRUE.equals(completableFuture.get())) {
            // Batching is off on this path, so the list holds every row read.
            return readListener.getDataList();
        }
        return Collections.emptyList();
    }

    /**
     * 全部读取，通过消费方式回调数据
     */
    public void readAllAsync(Consumer<ImportDataModel> dataConsumer) throws Exception {
        readAllAsync(dataConsumer, null);
    }

    /**
     * 全部读取，批量回调，可以分批次保存到数据库
     *
     * @param dataConsumer 数据消费方式：不需要转换时为 Map；需要转换时为 dataType 实例
     * @param batchSize    每批数目，为空时不分批
     */
    public void readAllAsync(Consumer<ImportDataModel> dataConsumer, Integer batchSize) throws Exception {
        if (readListener == null) {
            // A listener built without attributes keeps column indexes as map keys and never
            // converts rows to a bean.
            readListener = new DataReadListener();
        }
        readListener.setDataSize(batchSize);
        readListener.setDataConsumer(dataConsumer);
        excelReaderBuilder.registerReadListener(readListener);
        // Reading runs on the calling thread. The consumer gets each full batch during the read
        // and the remainder, flagged as final, before this method returns.
        excelReaderBuilder.doReadAll();
    }
}
