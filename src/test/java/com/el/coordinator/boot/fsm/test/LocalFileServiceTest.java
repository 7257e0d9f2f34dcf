/*
 * Runs the shared round trip on local storage and adds two local-only checks. The first is which
 * upload validator's refusal is reported. The second is that a fresh LocalFileStorageServiceImpl
 * on the same folder finds, serves and deletes files stored by the running service.
 */
package com.el.coordinator.boot.fsm.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.el.coordinator.boot.fsm.config.FileConfigProperties;
import com.el.coordinator.boot.fsm.service.storage.local.LocalFileStorageServiceImpl;
import com.el.coordinator.core.common.exception.BusinessException;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class LocalFileServiceTest extends FileServiceRoundTrip {

    @Autowired
    private FileConfigProperties properties;

    @Test
    void validatorsRefuseCustomizerFirst() {
        // 17KB is over the 16KB max-file-size set in SpringTestBase.
        assertThat(fileService.upload(upload("big.txt", new byte[17 * 1024])).getMsg()).startsWith("文件大小超出限制");
        // The block-suffix setting is lower-case exe, yet the upper-case EXE is refused too, and
        // the message repeats the suffix as it was given.
        assertThat(fileService.upload(upload("setup.EXE", new byte[1])).getMsg()).isEqualTo("不允许上传该类型的文件：EXE");
        // This file is both too big and blocked, but only the customizer's message comes back, so
        // the custom validator from TestApplication is consulted before the built-in ones.
        assertThat(fileService.upload(upload("refused.exe", new byte[17 * 1024])).getMsg()).isEqualTo("自定义校验不通过");
    }

    @Test
    void filesSurviveARestart() throws Exception {
        String code = fileService.upload(upload("notes.txt", "hello".getBytes())).getData().getFileCode();
        LocalFileStorageServiceImpl<Object> restarted = new LocalFileStorageServiceImpl<>(properties.getLocal());
        assertThat(restarted.getByFileCode(code).getOriginalName()).isEqualTo("notes.txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        restarted.download(code, null, out);
        assertThat(out.toString()).isEqualTo("hello");
        // A child flag with no stored child fails with a message instead of falling back to the
        // original file.
        assertThatThrownBy(() -> restarted.download(code, "thumbnail", out)).hasMessage("文件不存在");
        restarted.delete(code);
        // The deletion made through the separate instance is seen by the Spring bean, which now
        // throws on download.
        assertThatThrownBy(() -> fileService.download(code, null, out)).isInstanceOf(BusinessException.class);
    }
}
