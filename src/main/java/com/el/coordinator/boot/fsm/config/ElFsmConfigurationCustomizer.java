/*
 * Lets an application add its own validators and child processors to the file service; both
 * defaults return null, so an empty implementation supplies no list.
 */
package com.el.coordinator.boot.fsm.config;

import com.el.coordinator.boot.fsm.config.child.ChildProcessor;
import com.el.coordinator.boot.fsm.config.validator.Validatable;

import java.util.List;

/**
 * 文件服务的应用定制：应用的校验器排在内置校验器之前，子文件处理器排在内置处理器之前
 *
 * @param <T> 扩展参数类型
 */
public interface ElFsmConfigurationCustomizer<T> {

    /**
     * 应用的校验器，返回的非空列表需可添加元素
     */
    default List<Validatable<T>> getValidators() {
        return null;
    }

    /**
     * 应用的子文件处理器，返回的非空列表需可添加元素
     */
    default List<ChildProcessor<T>> getChildProcessors() {
        return null;
    }
}
