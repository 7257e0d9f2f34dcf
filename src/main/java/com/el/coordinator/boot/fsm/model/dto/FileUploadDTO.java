/*
 * Asks storage to store one upload; when parentFileCode and childFlag are both non-blank, local
 * storage derives the child's code from them.
 */
package com.el.coordinator.boot.fsm.model.dto;

import com.el.coordinator.boot.fsm.common.UploadFileParam;

import lombok.Data;

/**
 * 存储一个文件的请求；子文件（如缩略图）带上级文件编码和子文件标识
 *
 * @param <T> 扩展参数类型
 */
@Data
public class FileUploadDTO<T> {

    private UploadFileParam<T> fileParam;

    private String parentFileCode;

    private String childFlag;

    private String attribute1;

    private String attribute2;

    private String attribute3;

    private String attribute4;

    private String attribute5;
}
