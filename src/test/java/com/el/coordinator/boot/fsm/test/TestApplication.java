/*
 * Boots the tests' host application and provides their shared fixtures. These are a lazily started
 * FSM stub context reached over HTTP, accessors for its import records, generated user_import
 * workbooks, and the caller-side beans. The DataImport bean fails rows with a blank name and can
 * be held back between batches by a static latch. The customizer adds one name-based upload
 * validator.
 */
package com.el.coordinator.boot.fsm.test;

import cn.hutool.core.util.StrUtil;

import com.alibaba.excel.EasyExcel;
import com.el.coordinator.boot.fsm.config.ElFsmConfigurationCustomizer;
import com.el.coordinator.boot.fsm.config.validator.Validatable;
import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO.SyncResult;
import com.el.coordinator.boot.fsm.service.importdata.DataImport;
import com.el.coordinator.fsm.stub.FsmStubApplication;
import com.el.coordinator.fsm.stub.TmplStubController;

import lombok.Data;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.mock.web.MockMultipartFile;

/**
 * The host app of the tests: its DataImport and customizer are the caller's part; the FSM
 * server stand-in runs in this JVM on a free port.
 */
@SpringBootApplication
@Import(TestApplication.TestBeans.class)
public class TestApplication {

    /**
     * The field is static, so every Spring context in the JVM shares it: the stub starts once and
     * keeps its records across tests.
     */
    private static ConfigurableApplicationContext fsmStub;

    /**
     * synchronized so that callers on different threads start only one stub; port 0 lets the
     * server choose a free port.
     */
    public static synchronized ConfigurableApplicationContext fsmStub() {
        if (fsmStub == null) {
            fsmStub = FsmStubApplication.run("--server.port=0");
        }
        return fsmStub;
    }

    public static String fsmUrl() {
        // local.server.port holds the port actually bound, which is needed because the stub was
        // started with port 0.
        return "http://localhost:" + fsmStub().getEnvironment().getProperty("local.server.port");
    }

    public static Map<Long, TmplStubController.ImportRecord> fsmRecords() {
        return fsmStub().getBean(TmplStubController.class).getRecords();
    }

    public static TmplStubController.ImportRecord lastFsmRecord() {
        // Record ids come from an increasing counter in the stub, so the highest key belongs to
        // the newest record.
        return fsmRecords().get(Collections.max(fsmRecords().keySet()));
    }

    /**
     * A workbook of the user_import template: titles, field names, then the given rows.
     */
    public static MockMultipartFile workbook(List<List<Object>> rows) {
        List<List<Object>> sheet = new ArrayList<>();
        // Titles then field names form two header rows, matching the headRow(2) used in
        // ExcelImportUtilTest.
        sheet.add(Arrays.asList("姓名", "年龄"));
        sheet.add(Arrays.asList("name", "age"));
        sheet.addAll(rows);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Written with no head class, so each inner list becomes one sheet row as given.
        EasyExcel.write(out).sheet().doWrite(sheet);
        return new MockMultipartFile("file", "users.xlsx", null, out.toByteArray());
    }

    /**
     * Rows user1..userN, aged 20; the name of row index blank (0-based) is left empty.
     */
    public static MockMultipartFile workbook(int rows, int blank) {
        List<List<Object>> list = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            // A blank of -1 matches no index, so every row gets a name; for example, workbook(3,
            // 1) gives user0, an empty name, then user2.
            list.add(Arrays.asList(i == blank ? null : "user" + i, 20));
        }
        return workbook(list);
    }

    @Data
    public static class UserRow {
        private String name;
        private Integer age;
    }

    @Configuration
    public static class TestBeans {

        /**
         * When set, every batch after the first waits for it.
         */
        public static volatile CountDownLatch gate;

        @Bean
        public DataImport<UserRow> userImport() {
            return new DataImport<>() {
                @Override
                public String getTmplCode() {
                    return "user_import";
                }

                @Override
                public Class<UserRow> getDataType() {
                    return UserRow.class;
                }

                @Override
                public SyncResult execute(List<UserRow> dataList, int importId) {
                    // The second argument is compared with getHeadRow() + 1 and also added to the
                    // list index in the messages below, so it acts as the row number of the
                    // batch's first row. Batches starting past getHeadRow() + 1 wait up to 20
                    // seconds, and a timeout lets them proceed anyway.
                    if (gate != null && importId > getHeadRow() + 1) {
                        try {
                            gate.await(20, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag and carries on with the batch instead of
                            // failing it.
                            Thread.currentThread().interrupt();
                        }
                    }
                    List<String> fails = new ArrayList<>();
                    for (int i = 0; i < dataList.size(); i++) {
                        if (StrUtil.isBlank(dataList.get(i).getName())) {
                            // For example, a batch starting at row 3 whose second entry has a
                            // blank name reports 第4行.
                            fails.add("第" + (importId + i) + "行：姓名为空");
                        }
                    }
                    // Rows with a blank name count as failed; every other row counts as a success.
                    return SyncResult.builder().total(dataList.size())
                            .numSuccess(dataList.size() - fails.size()).failRecords(fails).build();
                }
            };
        }

        @Bean
        public ElFsmConfigurationCustomizer<Object> customizer() {
            // Refuses any upload whose original name starts with "refused" by returning a message;
            // returning null lets the upload pass.
            Validatable<Object> custom = param -> param.getOriginalName().startsWith("refused") ? "自定义校验不通过" : null;
            return new ElFsmConfigurationCustomizer<>() {
                @Override
                public List<Validatable<Object>> getValidators() {
                    // List.of alone is immutable; wrapping it in an ArrayList gives a list that
                    // can be added to.
                    return new ArrayList<>(List.of(custom));
                }
            };
        }
    }
}
