/*
 * Derives an upload's name, suffix, mime type, file type, size and time from the uploaded
 * resource, overwriting any values already set except a non-blank original name.
 */
package com.el.coordinator.boot.fsm.config.handler;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.util.FileUploadUtil;

import java.time.LocalDateTime;

import org.springframework.core.io.Resource;

/**
 * 默认的上传文件处理器：根据上传的文件补全名称、后缀、类型、大小和上传时间
 *
 * @param <T> 扩展参数类型
 */
public class SimpleFileHandler<T> implements Handlable<T> {

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    @Override
    public void handle(UploadFileParam<T> uploadFileParam) throws Exception {
        Resource resource = uploadFileParam.getUploadFile();
        // A given non-blank name wins over the resource's own filename.
        String originalName = StrUtil.isNotBlank(uploadFileParam.getOriginalName())
                ? uploadFileParam.getOriginalName() : resource.getFilename();
        // The mime type is guessed from the name alone; a blank name or unknown extension falls
        // back to application/octet-stream, which maps to no file type.
        String mimeType = StrUtil.isBlank(originalName) ? null : FileUtil.getMimeType(originalName);
        mimeType = StrUtil.blankToDefault(mimeType, DEFAULT_MIME_TYPE);

        uploadFileParam.setOriginalName(originalName);
        uploadFileParam.setSuffix(FileUtil.extName(originalName));
        uploadFileParam.setMimeType(mimeType);
        uploadFileParam.setFileType(FileUploadUtil.obtainFileType(mimeType));
        // The size always comes from the resource's content length, not from any size the caller
        // set.
        uploadFileParam.setFileSize(resource.contentLength());
        uploadFileParam.setUploadTime(LocalDateTime.now());
    }
}
