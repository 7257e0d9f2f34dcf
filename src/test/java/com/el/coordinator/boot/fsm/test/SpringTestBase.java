package com.el.coordinator.boot.fsm.test;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The test host app with local storage in a new folder, against the FSM stand-in and the Redis
 * on localhost.
 */
@SpringBootTest(classes = TestApplication.class, properties = {
        "el.fsm.storage-type=LOCAL", "el.fsm.max-file-size=16KB", "el.fsm.block-suffix=exe",
        "el.fsm.remote.project-flag=test", "spring.redis.host=localhost"})
@AutoConfigureMockMvc
public abstract class SpringTestBase {

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        // A new empty folder for each context started, so files from earlier runs are not seen.
        Path folder = Files.createTempDirectory("fsm-files");
        registry.add("el.fsm.local.folder", folder::toString);
        // Given as a supplier, so the FSM server starts when the property is first read.
        registry.add("el.fsm.remote.server-url", TestApplication::fsmUrl);
    }
}
