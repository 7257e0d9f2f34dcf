package com.el.coordinator.boot.fsm.service.storage;

import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;

import java.io.OutputStream;
import java.util.List;

/**
 * 文件存储接口
 *
 * @param <T> 附件类型
 */
public interface FileStorageService<T> {

    /**
     * 存储文件
     */
    FileObjDTO<T> upload(FileUploadDTO<T> uploadDTO) throws Exception;

    /**
     * 下载文件，childFlag 为空时下载文件本身，否则下载该标识的子文件
     */
    void download(String fileCode, String childFlag, OutputStream outputStream) throws Exception;

    /**
     * 以流的方式下载文件
     */
    void downloadStreaming(String fileCode, String childFlag, OutputStream outputStream) throws Exception;

    /**
     * 删除文件
     */
    void delete(String fileCode) throws Exception;

    /**
     * 批量删除文件
     */
    void delete(List<String> fileCodes) throws Exception;

    /**
     * 根据文件编码获取文件信息
     */
    FileObjDTO<T> getByFileCode(String fileCode) throws Exception;

    /**
     * 根据文件编码查询文件信息
     */
    List<FileObjDTO<T>> queryByFileCode(List<String> fileCodes) throws Exception;
}
