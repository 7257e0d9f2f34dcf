package com.el.coordinator.boot.fsm.config.validator;

import com.el.coordinator.boot.fsm.common.UploadFileParam;

/**
 * 上传文件校验器
 *
 * @param <T> 扩展参数类型
 */
public interface Validatable<T> {

    /**
     * 校验上传的文件
     *
     * @return 校验不通过的提示，通过时为 null
     */
    String validate(UploadFileParam<T> uploadFileParam);
}
