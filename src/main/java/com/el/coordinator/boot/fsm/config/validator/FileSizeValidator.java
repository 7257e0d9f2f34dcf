/*
 * Refuses an upload larger than the configured maximum, naming the limit in readable units; a
 * missing limit or an unknown size passes.
 */
package com.el.coordinator.boot.fsm.config.validator;

import cn.hutool.core.io.unit.DataSizeUtil;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.config.FileConfigProperties;

import org.springframework.util.unit.DataSize;

/**
 * 文件大小校验：超过 maxFileSize 的文件不允许上传
 *
 * @param <T> 扩展参数类型
 */
public class FileSizeValidator<T> implements Validatable<T> {

    private final FileConfigProperties fileConfigProperties;

    public FileSizeValidator(FileConfigProperties fileConfigProperties) {
        this.fileConfigProperties = fileConfigProperties;
    }

    @Override
    public String validate(UploadFileParam<T> uploadFileParam) {
        DataSize maxFileSize = fileConfigProperties.getMaxFileSize();
        Long fileSize = uploadFileParam.getFileSize();
        // Equal sizes pass: with the default 100 MB limit, exactly 104857600 bytes is accepted and
        // one byte more is refused.
        if (maxFileSize == null || fileSize == null || fileSize <= maxFileSize.toBytes()) {
            return null;
        }
        return "文件大小超出限制，最大允许" + DataSizeUtil.format(maxFileSize.toBytes());
    }
}
