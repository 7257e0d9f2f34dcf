package com.el.coordinator.file.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import lombok.Data;

import java.time.LocalDateTime;

/**
 * Stand-in (stubs/) for the maker's library class: a file the FSM server holds.
 */
@Data
public class StartFileUploadVO {

    private String fileCode;

    private String originalName;

    private Long fileSize;

    private String suffix;

    private String mimeType;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime created;

    private String downloadPath;

    private String fileDirectoryPath;

    private String url;

    private String attribute1;

    private String attribute2;

    private String attribute3;

    private String attribute4;

    private String attribute5;
}
