/*
 * Fills in an upload's details before validation and storage; errors propagate to the caller.
 */
package com.el.coordinator.boot.fsm.config.handler;

import com.el.coordinator.boot.fsm.common.UploadFileParam;

/**
 * 上传文件处理器：存储前补全上传文件的信息
 *
 * @param <T> 扩展参数类型
 */
public interface Handlable<T> {

    void handle(UploadFileParam<T> uploadFileParam) throws Exception;
}
