/*
 * Maps a mime type to a file type by its image/, audio/ or video/ prefix, ignoring case, so
 * IMAGE/PNG gives IMAGE; any other type, such as application/pdf, gives null.
 */
package com.el.coordinator.boot.fsm.util;

import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.common.FileTypeEnum;

/**
 * 文件上传工具
 */
public class FileUploadUtil {

    private FileUploadUtil() {
    }

    /**
     * 根据 mime-type 获取常见的文件类型，不常见时为 null
     */
    public static FileTypeEnum obtainFileType(String mimeType) {
        if (StrUtil.startWithIgnoreCase(mimeType, "image/")) {
            return FileTypeEnum.IMAGE;
        }
        if (StrUtil.startWithIgnoreCase(mimeType, "audio/")) {
            return FileTypeEnum.AUDIO;
        }
        if (StrUtil.startWithIgnoreCase(mimeType, "video/")) {
            return FileTypeEnum.VIDEO;
        }
        return null;
    }
}
