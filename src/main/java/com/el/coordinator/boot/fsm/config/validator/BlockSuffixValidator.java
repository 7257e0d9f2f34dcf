/*
 * Refuses an upload whose suffix matches any configured blocked suffix, ignoring case, so exe in
 * the list also blocks EXE. A blank suffix or an empty block list always passes.
 */
package com.el.coordinator.boot.fsm.config.validator;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.config.FileConfigProperties;

/**
 * 文件后缀校验：blockSuffix 中的后缀（不区分大小写）不允许上传
 *
 * @param <T> 扩展参数类型
 */
public class BlockSuffixValidator<T> implements Validatable<T> {

    private final FileConfigProperties fileConfigProperties;

    public BlockSuffixValidator(FileConfigProperties fileConfigProperties) {
        this.fileConfigProperties = fileConfigProperties;
    }

    @Override
    public String validate(UploadFileParam<T> uploadFileParam) {
        String suffix = uploadFileParam.getSuffix();
        if (StrUtil.isBlank(suffix) || CollUtil.isEmpty(fileConfigProperties.getBlockSuffix())) {
            return null;
        }
        // Entries are compared exactly apart from case, so a configured .exe with a dot does not
        // match the suffix exe.
        boolean blocked = fileConfigProperties.getBlockSuffix().stream()
                .anyMatch(block -> StrUtil.equalsIgnoreCase(block, suffix));
        return blocked ? "不允许上传该类型的文件：" + suffix : null;
    }
}
