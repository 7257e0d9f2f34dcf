/*
 * Describes one stored file as storage returns it; local storage fills the code, file details,
 * absolute path, extra info and the five attributes and saves them as JSON, leaving downloadPath,
 * bucketName and url unset.
 */
package com.el.coordinator.boot.fsm.model.dto;

import com.el.coordinator.boot.fsm.common.FileTypeEnum;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * 存储的文件信息
 *
 * @param <T> 扩展参数类型
 */
@Data
public class FileObjDTO<T> {

    private String fileCode;

    private String originalName;

    private Long fileSize;

    private String suffix;

    private String mimeType;

    private FileTypeEnum fileType;

    private LocalDateTime uploadTime;

    private String downloadPath;

    private String bucketName;

    private String url;

    private String filePath;

    private String attribute1;

    private String attribute2;

    private String attribute3;

    private String attribute4;

    private String attribute5;

    private T extraInfo;
}
