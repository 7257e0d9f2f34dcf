package com.el.coordinator.fsm.stub;

import com.el.coordinator.boot.fsm.config.FileConfiguration;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Stand-in (stubs/) for the FSM file-service server: a process of its own on a localhost port
 * (settings in fsm-stub.yml) serving the template, import-record and file calls the starter
 * makes. Templates are data read at start (fsm-stub/templates.json and fsm-stub/tmpl/*.xlsx);
 * import records and files are kept in memory while it runs.
 */
@SpringBootApplication(exclude = FileConfiguration.class)
public class FsmStubApplication {

    public static void main(String[] args) {
        run(args);
    }

    public static ConfigurableApplicationContext run(String... args) {
        return new SpringApplicationBuilder(FsmStubApplication.class)
                .properties("spring.config.name=fsm-stub")
                .run(args);
    }
}
