/*
 * Implements the file storage contract by forwarding every public operation to a remote file
 * server through an FsmApiRequest built from the configured server URL and the given RestTemplate.
 * An upload needs two remote calls in order: applyAuthForUpload registers the file and gets back a
 * file code and token, then startUpload sends the resource with that code and token. Each remote
 * result is checked for its success flag, and a failure is thrown as BusinessException carrying
 * the remote message. Remote view objects are copied field by field into FileObjDTO by the two
 * vo2DTO overloads.
 */
package com.el.coordinator.boot.fsm.service.storage.remote;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.config.FileConfigProperties;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;
import com.el.coordinator.boot.fsm.service.storage.FileStorageService;
import com.el.coordinator.boot.fsm.util.FileUploadUtil;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.exception.BusinessException;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import com.el.coordinator.file.api.FsmApiRequest;
import com.el.coordinator.file.enums.FsmUploadAttributeEnum;
import com.el.coordinator.file.enums.FsmUploadTypeEnum;
import com.el.coordinator.file.parameter.CreatFileUploadInfoParam;
import com.el.coordinator.file.parameter.FileUploadInfoQueryParam;
import com.el.coordinator.file.parameter.StartFileUploadParam;
import com.el.coordinator.file.vo.CreatFileUploadInfoVO;
import com.el.coordinator.file.vo.FileUploadInfoVO;
import com.el.coordinator.file.vo.StartFileUploadVO;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.web.client.RestTemplate;

/**
 * 远程文件服务器存储接口实现
 *
 * @param <T> 附件类型
 */
public class RemoteFileStorageServiceImpl<T> implements FileStorageService<T> {

    private static final Logger log = LoggerFactory.getLogger(RemoteFileStorageServiceImpl.class);

    /**
     * Client for the remote file server, built once in the constructor and reused by every
     * operation.
     */
    private final FsmApiRequest apiRequest;

    /**
     * Supplies the project flag sent with each upload authorization request.
     */
    private final FileConfigProperties.StorageRemote configProperties;

    public RemoteFileStorageServiceImpl(FileConfigProperties.StorageRemote configProperties,
                                        RestTemplate restTemplate) {
        this.configProperties = configProperties;
        // The server URL is read only here, so changing the configured URL after construction has
        // no effect on this instance.
        this.apiRequest = new FsmApiRequest(configProperties.getServerUrl(), restTemplate);
    }

    /**
     * The order of the two steps matters: startUpload needs the file code and token that only the
     * authorization step returns. If authorization fails, no file content is sent.
     */
    @Override
    public FileObjDTO<T> upload(FileUploadDTO<T> uploadDTO) {
        // 申请文件上传授权
        CreatFileUploadInfoVO creatFileUploadInfoVO = applyAuthForUpload(uploadDTO);
        // 执行上传文件
        StartFileUploadVO startFileUploadVO = startUpload(uploadDTO.getFileParam().getUploadFile(),
            creatFileUploadInfoVO);
        return vo2DTO(startFileUploadVO);
    }

    @Override
    public void download(String fileCode, String childFlag, OutputStream outputStream) throws Exception {
        apiRequest.download(fileCode, childFlag, outputStream);
    }

    @Override
    public void downloadStreaming(String fileCode, String childFlag, OutputStream outputStream) throws Exception {
        apiRequest.downloadStreaming(fileCode, childFlag, outputStream);
    }

    @Override
    public void delete(String fileCode) throws Exception {
        apiRequest.deleteFile(fileCode);
    }

    /**
     * Codes are deleted one at a time, so an exception on one code stops the loop and leaves the
     * earlier codes already deleted.
     */
    @Override
    public void delete(List<String> fileCodes) throws Exception {
        for (String fileCode : fileCodes) {
            apiRequest.deleteFile(fileCode);
        }
    }

    /**
     * A failed query throws instead of returning null, so callers get either a mapped DTO or an
     * exception.
     */
    @Override
    public FileObjDTO<T> getByFileCode(String fileCode) throws Exception {
        ApiResult<FileUploadInfoVO> queryResult = apiRequest.findFileCodeOne(fileCode);
        if (!queryResult.isSuccess()) {
            throw new BusinessException(queryResult.getMsg());
        }
        return vo2DTO(queryResult.getData());
    }

    @Override
    public List<FileObjDTO<T>> queryByFileCode(List<String> fileCodes) throws Exception {
        FileUploadInfoQueryParam<Object> queryParam = new FileUploadInfoQueryParam<>();
        queryParam.setFileCode(fileCodes);
        // The page size equals the number of requested codes so that all matches fit in one page;
        // for example, 3 codes ask for a page of 3 records. A null list fails here at size().
        queryParam.setSize(fileCodes.size());
        ApiResult<PagingVO<FileUploadInfoVO>> queryResult = apiRequest.search(queryParam);
        if (!queryResult.isSuccess()) {
            throw new BusinessException(queryResult.getMsg());
        }
        // An empty or null record list yields an empty list rather than null.
        if (CollUtil.isEmpty(queryResult.getData().getRecords())) {
            return Collections.emptyList();
        }
        // The mapping runs as a parallel stream, but collecting to a list keeps the order of the
        // returned records.
        return queryResult.getData().getRecords().parallelStream()
            .map(this::vo2DTO).collect(Collectors.toList());
    }

    /**
     * 申请文件上传授权
     *
     * @param uploadDTO 请求信息
     * @return 远程文件上传授权结果
     */
    private CreatFileUploadInfoVO applyAuthForUpload(FileUploadDTO<T> uploadDTO) {
        CreatFileUploadInfoParam<Object> uploadInfoParam = new CreatFileUploadInfoParam<>();
        // Tenant, business, attribute, type and uploader code are fixed values; only the project
        // flag comes from configuration.
        uploadInfoParam.setTenant("EL");
        uploadInfoParam.setProject(configProperties.getProjectFlag());
        uploadInfoParam.setBusiness("common");
        uploadInfoParam.setAttribute(FsmUploadAttributeEnum.ACTIVITY);
        uploadInfoParam.setType(FsmUploadTypeEnum.FILE);
        uploadInfoParam.setUploaderCode("backend");
        // Blank or whitespace-only parent code and child flag are sent as null, so "  " reaches
        // the server as null rather than as an empty value.
        uploadInfoParam.setParentFileCode(StrUtil.blankToDefault(uploadDTO.getParentFileCode(), null));
        uploadInfoParam.setChildFlag(StrUtil.blankToDefault(uploadDTO.getChildFlag(), null));
        uploadInfoParam.setAttribute1(uploadDTO.getAttribute1());
        uploadInfoParam.setAttribute2(uploadDTO.getAttribute2());
        uploadInfoParam.setAttribute3(uploadDTO.getAttribute3());
        uploadInfoParam.setAttribute4(uploadDTO.getAttribute4());
        uploadInfoParam.setAttribute5(uploadDTO.getAttribute5());
        // The returned data carries the file code and token that startUpload must send back.
        ApiResult<CreatFileUploadInfoVO> authResult = apiRequest.applyFileUploadInfo(uploadInfoParam);
        if (!authResult.isSuccess()) {
            throw new BusinessException(authResult.getMsg());
        }
        return authResult.getData();
    }

    /**
     * 执行上传文件
     *
     * @param resource        上传文件
     * @param creatFileUpload 远程文件服务器申请的文件上传授权信息
     * @return 远程文件服务器返回的结果
     */
    private StartFileUploadVO startUpload(Resource resource, CreatFileUploadInfoVO creatFileUpload) {
        StartFileUploadParam<Object> startFileUploadParam = new StartFileUploadParam<>();
        startFileUploadParam.setFileCode(creatFileUpload.getFileCode());
        startFileUploadParam.setFileToKen(creatFileUpload.getFileToKen());
        // The token from the authorization step is passed unchanged with the file code.
        ApiResult<StartFileUploadVO> uploadResult = apiRequest.startFileUploadResource(resource, startFileUploadParam);
        if (!uploadResult.isSuccess()) {
            throw new BusinessException(uploadResult.getMsg());
        }
        return uploadResult.getData();
    }

    /**
     * Maps the upload response; unlike the query mapping below, it sets no file path. The file
     * type is derived from the MIME type, and the directory path is stored as the bucket name.
     */
    private FileObjDTO<T> vo2DTO(StartFileUploadVO uploadVO) {
        FileObjDTO<T> fileObjDTO = new FileObjDTO<>();
        fileObjDTO.setFileCode(uploadVO.getFileCode());
        fileObjDTO.setOriginalName(uploadVO.getOriginalName());
        fileObjDTO.setFileSize(uploadVO.getFileSize());
        fileObjDTO.setSuffix(uploadVO.getSuffix());
        fileObjDTO.setMimeType(uploadVO.getMimeType());
        fileObjDTO.setFileType(FileUploadUtil.obtainFileType(uploadVO.getMimeType()));
        fileObjDTO.setUploadTime(uploadVO.getCreated());
        fileObjDTO.setDownloadPath(uploadVO.getDownloadPath());
        fileObjDTO.setBucketName(uploadVO.getFileDirectoryPath());
        fileObjDTO.setUrl(uploadVO.getUrl());
        fileObjDTO.setAttribute1(uploadVO.getAttribute1());
        fileObjDTO.setAttribute2(uploadVO.getAttribute2());
        fileObjDTO.setAttribute3(uploadVO.getAttribute3());
        fileObjDTO.setAttribute4(uploadVO.getAttribute4());
        fileObjDTO.setAttribute5(uploadVO.getAttribute5());
        return fileObjDTO;
    }

    /**
     * Maps a query result and also copies the file path, which the upload mapping leaves unset.
     */
    private FileObjDTO<T> vo2DTO(FileUploadInfoVO infoVO) {
        FileObjDTO<T> fileObjDTO = new FileObjDTO<>();
        fileObjDTO.setFileCode(infoVO.getFileCode());
        fileObjDTO.setOriginalName(infoVO.getOriginalName());
        fileObjDTO.setFileSize(infoVO.getFileSize());
        fileObjDTO.setSuffix(infoVO.getSuffix());
        fileObjDTO.setMimeType(infoVO.getMimeType());
        fileObjDTO.setFileType(FileUploadUtil.obtainFileType(infoVO.getMimeType()));
        fileObjDTO.setUploadTime(infoVO.getCreated());
        fileObjDTO.setDownloadPath(infoVO.getDownloadPath());
        // The remote directory path fills the bucketName field, the same as in the upload mapping.
        fileObjDTO.setBucketName(infoVO.getFileDirectoryPath());
        fileObjDTO.setUrl(infoVO.getUrl());
        fileObjDTO.setFilePath(infoVO.getFilePath());
        fileObjDTO.setAttribute1(infoVO.getAttribute1());
        fileObjDTO.setAttribute2(infoVO.getAttribute2());
        fileObjDTO.setAttribute3(infoVO.getAttribute3());
        fileObjDTO.setAttribute4(infoVO.getAttribute4());
        fileObjDTO.setAttribute5(infoVO.getAttribute5());
        return fileObjDTO;
    }

}
