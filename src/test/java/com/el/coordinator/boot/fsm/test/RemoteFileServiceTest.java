/*
 * Runs the shared round trip with storage-type switched to REMOTE, against the FSM stub server
 * started by TestApplication. It also checks that a failed server answer surfaces as a
 * BusinessException.
 */
package com.el.coordinator.boot.fsm.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.el.coordinator.boot.fsm.service.storage.FileStorageService;
import com.el.coordinator.boot.fsm.service.storage.remote.RemoteFileStorageServiceImpl;
import com.el.coordinator.core.common.exception.BusinessException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

class RemoteFileServiceTest extends FileServiceRoundTrip {

    @Autowired
    private FileStorageService<Object> storage;

    @DynamicPropertySource
    static void remote(DynamicPropertyRegistry registry) {
        // Overrides the LOCAL storage type from SpringTestBase's properties for this class's
        // context only.
        registry.add("el.fsm.storage-type", () -> "REMOTE");
    }

    @Test
    void refusedCallIsBusinessException() {
        assertThat(storage).isInstanceOf(RemoteFileStorageServiceImpl.class);
        // The stub server answers an unknown code with a failed result, and its message "文件不存在"
        // becomes the exception's message.
        assertThatThrownBy(() -> storage.getByFileCode("nope")).isInstanceOf(BusinessException.class).hasMessage("文件不存在");
    }
}
