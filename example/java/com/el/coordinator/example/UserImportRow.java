/*
 * Plain data holder; Lombok generates getters, setters and the toString used in logging.
 */
package com.el.coordinator.example;

import lombok.Data;

/**
 * 用户导入模板的一行，属性名即模板第 2 行的字段名
 */
@Data
public class UserImportRow {

    private String name;

    private Integer age;

    private String phone;
}
