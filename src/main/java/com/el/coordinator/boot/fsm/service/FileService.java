package com.el.coordinator.boot.fsm.service;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.core.common.api.ApiResult;

import java.io.OutputStream;
import java.util.List;

/**
 * 文件服务：上传、下载、删除、查询
 *
 * @param <T> 扩展参数类型
 */
public interface FileService<T> {

    /**
     * 上传文件
     * @param uploadFileParam 上传的文件，uploadFile 必填
     */
    ApiResult<FileObjRespVO<T>> upload(UploadFileParam<T> uploadFileParam);

    /**
     * 下载文件
     * @param fileCode 文件编码
     * @param childFlag 子文件标识，为空时下载文件本身
     * @param outputStream 文件写入的流
     */
    void download(String fileCode, String childFlag, OutputStream outputStream);

    /**
     * 删除文件
     * @param fileCode 文件编码
     */
    ApiResult<String> delete(String fileCode);

    /**
     * 批量删除文件
     * @param fileCodes 文件编码
     */
    ApiResult<List<String>> delete(List<String> fileCodes);

    /**
     * 获取文件信息
     * @param fileCode 文件编码
     */
    ApiResult<FileObjRespVO<T>> getByFileCode(String fileCode);

    /**
     * 查询文件信息
     * @param fileCodes 文件编码
     */
    ApiResult<List<FileObjRespVO<T>>> queryByFileCode(List<String> fileCodes);
}
