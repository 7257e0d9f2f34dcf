/*
 * Starts the Spring Boot example application, whose component scan finds the import service and
 * file-service customizer in this package.
 */
package com.el.coordinator.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用：引入文件服务 starter，提供一个数据导入服务和文件服务的定制
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
