package com.el.coordinator.boot.fsm.common;

import lombok.Data;

import java.time.LocalDateTime;

import org.springframework.core.io.Resource;

/**
 * 上传文件参数：uploadFile 必填，其余信息可由文件处理器补全
 *
 * @param <T> 扩展参数类型
 */
@Data
public class UploadFileParam<T> {

    /**
     * 上传的文件
     */
    private Resource uploadFile;

    /**
     * 文件原名称
     */
    private String originalName;

    /**
     * 文件名后缀
     */
    private String suffix;

    /**
     * 文件内容类型，mime-type
     */
    private String mimeType;

    /**
     * 常见的文件类型
     */
    private FileTypeEnum fileType;

    /**
     * 文件大小，字节B
     */
    private Long fileSize;

    /**
     * 上传时间
     */
    private LocalDateTime uploadTime;

    /**
     * 扩展参数
     */
    private T extraInfo;
}
