/*
 * Starts the starter's auto-configuration in separate small contexts built by runner, each with
 * Redis and the test beans. These contexts check four startup cases: storage settings that fail
 * the context, a caller's FileStorageService bean taking over, unfinished imports being closed,
 * and an unreachable FSM server. The outer Spring context supplies the Redis template and the
 * FsmTmplSupport used to seed import progress and to restore the limiter afterward.
 */
package com.el.coordinator.boot.fsm.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.el.coordinator.boot.fsm.config.FileConfiguration;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.service.DataImportService;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.boot.fsm.service.storage.FileStorageService;
import com.el.coordinator.boot.fsm.support.FsmTmplSupport;
import com.el.coordinator.core.common.exception.BusinessException;
import com.el.coordinator.file.business.dto.ImportRateDTO;
import com.el.coordinator.fsm.stub.TmplStubController;

import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Start-ups of the starter in a host app of its own.
 */
class StartupTest extends SpringTestBase {

    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    @Autowired
    private FsmTmplSupport fsmTmplSupport;

    /**
     * Each context uses local storage in target/fsm-startup and the live stub server URL; property
     * values passed in are added after these defaults and override them, as with storage-type in
     * the first test.
     */
    private static ApplicationContextRunner runner(String... properties) {
        return new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class, FileConfiguration.class))
                .withUserConfiguration(TestApplication.TestBeans.class)
                .withPropertyValues("el.fsm.storage-type=LOCAL", "el.fsm.local.folder=target/fsm-startup",
                        "el.fsm.remote.server-url=" + TestApplication.fsmUrl())
                .withPropertyValues(properties);
    }

    @AfterEach
    void restoreLimiterRedis() {
        // FsmTmplSupport keeps the Redis template of the last instance built, here a closed one
        new FsmTmplSupport(null, redisTemplate);
    }

    @Test
    void storageSettingsAreCheckedAtStartup() throws Exception {
        // REMOTE needs a project flag, which these contexts never set, unlike SpringTestBase.
        runner("el.fsm.storage-type=REMOTE").run(context -> assertThat(context).getFailure()
                .hasRootCauseMessage("文件服务配置失败，projectFlag不能为空"));
        // A blank server URL fails startup even with LOCAL storage, so the URL is checked
        // whichever storage is chosen.
        runner("el.fsm.remote.server-url= ").run(context -> assertThat(context).getFailure()
                .hasRootCauseMessage("文件服务配置失败，serverUrl不能为空"));
        // CUSTOMIZE is refused when the caller provides no FileStorageService bean.
        runner("el.fsm.storage-type=CUSTOMIZE").run(context -> assertThat(context).getFailure()
                .hasRootCauseMessage("文件服务配置有误，未发现有效的FileStorageService的bean"));

        // A Mockito mock serves as the custom storage; the upload below returning its file code
        // shows that FileService delegates to this bean.
        FileStorageService<Object> own = mock(FileStorageService.class);
        FileObjDTO<Object> stored = new FileObjDTO<>();
        stored.setFileCode("own-1");
        when(own.upload(any())).thenReturn(stored);
        runner("el.fsm.storage-type=CUSTOMIZE").withBean(FileStorageService.class, () -> own)
                .run(context -> assertThat(context.getBean(FileService.class)
                        .upload(FileServiceRoundTrip.upload("a.txt", new byte[1])).getData())
                        .extracting("fileCode").isEqualTo("own-1"));
    }

    @Test
    void unfinishedImportsAreMarkedFailed() {
        // Creates an import record directly on the stub controller rather than over HTTP; the
        // record starts unfinished with numSuc 0.
        Long importId = TestApplication.fsmStub().getBean(TmplStubController.class)
                .saveImportRecord("user_import", null, null, new MockMultipartFile("file", new byte[1])).getData();
        // Stores progress of 7 out of 30 for that import; the final assertion expects this 7 to
        // reach numSuc when startup marks the import failed.
        fsmTmplSupport.storeImportRate(importId, ImportRateDTO.builder().total(30L).count(7L).build());
        // The marking is awaited rather than expected at once, polling for up to ten seconds while
        // the context stays open.
        runner().run(context -> await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> {
            TmplStubController.ImportRecord record = TestApplication.fsmRecords().get(importId);
            assertThat(record.isFinish()).isTrue();
            assertThat(record.getSuccess()).isFalse();
            assertThat(record.getFailMsg()).isEqualTo("系统异常停止");
            assertThat(record.getNumSuc()).isEqualTo(7);
        }));
    }

    @Test
    void fsmServerDown() {
        // Points the context at port 1 on localhost, where no FSM server answers.
        runner("el.fsm.remote.server-url=http://localhost:1").run(context -> {
            DataImportService importService = context.getBean(DataImportService.class);
            // A dead server shows up differently in the two calls: the template download reports a
            // 400 response, while importData throws.
            assertThat(importService.downloadByCode("user_import").getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
            assertThatThrownBy(() -> importService.importData("user_import", TestApplication.workbook(1, -1)))
                    .isInstanceOf(BusinessException.class).hasMessage("文件服务器异常");
        });
    }
}
