/*
 * Drives the data import endpoints through MockMvc against a stubbed file service: template
 * download, synchronous import of small files, background import of larger ones with progress
 * polling, and each refusal message. TestApplication builds workbooks and exposes the import
 * records the stub keeps, and a latch in TestBeans holds a background batch so progress can be
 * checked midway. Tests that take a limiter slot give it back in finally so later tests are not
 * refused.
 */
package com.el.coordinator.boot.fsm.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.el.coordinator.boot.fsm.support.FsmTmplSupport;
import com.el.coordinator.fsm.stub.TmplStubController.ImportRecord;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.util.StreamUtils;

class DataImportTest extends SpringTestBase {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void templateIsDownloadedFromFsm() throws Exception {
        // The expected bytes are the stub's own copy of the template, so the download must pass
        // the file through unchanged.
        byte[] workbook = StreamUtils.copyToByteArray(new ClassPathResource("fsm-stub/tmpl/user_import.xlsx").getInputStream());
        mockMvc.perform(get("/com/import/user_import/tmpl"))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"user_import.xlsx\""))
                .andExpect(result -> assertThat(result.getResponse().getContentAsByteArray()).isEqualTo(workbook));
        // An unknown template code answers 400.
        mockMvc.perform(get("/com/import/nope/tmpl")).andExpect(status().isBadRequest());
    }

    @Test
    void belowThresholdImportsSyncAndRecordsResult() throws Exception {
        // Three rows with the second name blank: it is expected as row 4, so data starts on sheet
        // row 3 and 2 of 3 rows succeed.
        String body = importFile("user_import", TestApplication.workbook(3, 1))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data.sync").value(true))
                .andExpect(jsonPath("$.data.syncResult.total").value(3))
                .andExpect(jsonPath("$.data.syncResult.numSuccess").value(2))
                .andExpect(jsonPath("$.data.syncResult.failRecords[0]").value("第4行：姓名为空"))
                .andReturn().getResponse().getContentAsString();
        // A synchronous answer must not carry an import id.
        assertThat(body).doesNotContain("importId");
        ImportRecord record = TestApplication.lastFsmRecord();
        assertThat(record.isFinish()).isTrue();
        assertThat(record.getSuccess()).isFalse();
        assertThat(record.getFailMsg()).isEqualTo("第4行：姓名为空");
        assertThat(record.getNumTotal()).isEqualTo(3);
        assertThat(record.getNumSuc()).isEqualTo(2);
        // Taking a limiter slot must succeed after the import, which shows the import gave its own
        // back; the next call returns this slot.
        assertThat(FsmTmplSupport.updateLimiter("user_import", "2", 2, true)).as("slot given back").isTrue();
        FsmTmplSupport.updateLimiter("user_import", "2", 2, false);
    }

    @Test
    void atThresholdImportsInBackgroundWithRate() throws Exception {
        // A fresh latch holds the background import after its first batch until it is counted
        // down.
        TestApplication.TestBeans.gate = new CountDownLatch(1);
        try {
            importFile("user_import", TestApplication.workbook(25, 0))
                    .andExpect(jsonPath("$.data.sync").value(false))
                    .andExpect(jsonPath("$.data.asyncResult.importId").isNumber());
            // Ten rows minus the one failure gives count 9, and 9 of 25 is 36%.
            long importId = TestApplication.lastFsmRecord().getId();
            // the first batch of 10 is done (one row failed), the second waits at the gate
            await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> rate(importId)
                    .andExpect(jsonPath("$.data.total").value(25))
                    .andExpect(jsonPath("$.data.count").value(9))
                    .andExpect(jsonPath("$.data.rate").value("36%")));
        } finally {
            // Counting down in finally frees the background thread even when the wait fails.
            TestApplication.TestBeans.gate.countDown();
        }
        long importId = TestApplication.lastFsmRecord().getId();
        // After release all 25 rows are done with one failure: count 24, and 24 of 25 is 96%.
        await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> rate(importId)
                .andExpect(jsonPath("$.data.finish").value(true))
                .andExpect(jsonPath("$.data.count").value(24))
                .andExpect(jsonPath("$.data.rate").value("96%")));
        // The blank name in the first data row is recorded as row 3.
        assertThat(TestApplication.fsmRecords().get(importId).getFailMsg()).isEqualTo("第3行：姓名为空");
    }

    @Test
    void refusalsGiveTheirMessages() throws Exception {
        MockMultipartFile good = TestApplication.workbook(3, -1);
        refused("nope", good, "导入模板不存在或未启用");
        refused("order_import", good, "导入模板不存在或未启用");
        // goods_import passes the template check, but no import service serves its code.
        refused("goods_import", good, "未发现有效的数据导入服务");
        // An empty workbook is refused; the last stored record then reports 0%.
        refused("user_import", TestApplication.workbook(0, -1), "导入失败，导入数据为空");
        rate(TestApplication.lastFsmRecord().getId()).andExpect(jsonPath("$.data.rate").value("0%"));
        // 101 rows exceed the limit of 100 per import.
        refused("user_import", TestApplication.workbook(101, -1), "导入失败，每次最多允许导入100条");
        // A request without a file part is expected to be reported as a file server error.
        mockMvc.perform(multipart("/com/import/user_import/data"))
                .andExpect(jsonPath("$.msg").value("导入失败，文件服务器异常"));
        // Holding a slot first makes the next import be refused as too busy.
        assertThat(FsmTmplSupport.updateLimiter("user_import", "2", 2, true)).isTrue();
        try {
            refused("user_import", good, "当前访问用户过多，请稍后再试");
        } finally {
            FsmTmplSupport.updateLimiter("user_import", "2", 2, false);
        }
        mockMvc.perform(get("/com/import/-1/rate")).andExpect(jsonPath("$.msg").value("导入记录不存在"));
    }

    private void refused(String code, MockMultipartFile file, String msg) throws Exception {
        importFile(code, file).andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg").value(msg));
    }

    /**
     * Every import call must answer HTTP 200, refusals included; success is read from the JSON
     * body.
     */
    private ResultActions importFile(String code, MockMultipartFile file) throws Exception {
        return mockMvc.perform(multipart("/com/import/{code}/data", code).file(file)).andExpect(status().isOk());
    }

    private ResultActions rate(Long importId) throws Exception {
        return mockMvc.perform(get("/com/import/{id}/rate", importId)).andExpect(jsonPath("$.success").value(true));
    }
}
