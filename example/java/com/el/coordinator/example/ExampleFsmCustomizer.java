package com.el.coordinator.example;

import com.el.coordinator.boot.fsm.config.ElFsmConfigurationCustomizer;

import org.springframework.stereotype.Component;

/**
 * 文件服务的定制：不加自己的校验器和子文件处理器，只用内置的
 */
@Component
public class ExampleFsmCustomizer implements ElFsmConfigurationCustomizer<Object> {
}
