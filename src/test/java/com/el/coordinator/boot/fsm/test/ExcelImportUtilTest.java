/*
 * Reads generated two-header workbooks through ExcelImportUtil in two ways: all rows at once, and
 * in batches handed to a consumer. It checks the row count, the last row's mapped fields and the
 * batch sizes.
 */
package com.el.coordinator.boot.fsm.test;

import static org.assertj.core.api.Assertions.assertThat;

import com.el.coordinator.boot.fsm.util.excel.ExcelImportUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExcelImportUtilTest {

    @Test
    void readAllSyncReturnsEveryRow() throws Exception {
        // The workbook has two header rows before its 10001 data rows, and only the data rows are
        // expected back, so headRow(2) is what keeps the headers out; the last row is index 10000,
        // named user10000.
        List<Object> rows = ExcelImportUtil.instance(TestApplication.workbook(10001, -1).getInputStream())
                .headRow(2).dataType(TestApplication.UserRow.class, 2).readAllSync();
        assertThat(rows).hasSize(10001);
        assertThat(rows.get(10000)).extracting("name", "age").containsExactly("user10000", 20);
    }

    @Test
    void readAllAsyncHandsBatchesToTheConsumer() throws Exception {
        List<String> batches = new ArrayList<>();
        ExcelImportUtil.instance(TestApplication.workbook(25, -1).getInputStream()).headRow(2)
                .readAllAsync(model -> batches.add(model.getDataList().size() + (model.isFinish() ? " finish" : "")), 10);
        // 25 rows in batches of 10 give 10, 10 and 5, and only the last batch is expected to carry
        // the finish flag.
        assertThat(batches).containsExactly("10", "10", "5 finish");
    }
}
