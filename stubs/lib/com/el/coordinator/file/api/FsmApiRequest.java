package com.el.coordinator.file.api;

import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import com.el.coordinator.file.parameter.CreatFileUploadInfoParam;
import com.el.coordinator.file.parameter.FileUploadInfoQueryParam;
import com.el.coordinator.file.parameter.StartFileUploadParam;
import com.el.coordinator.file.vo.CreatFileUploadInfoVO;
import com.el.coordinator.file.vo.FileUploadInfoVO;
import com.el.coordinator.file.vo.StartFileUploadVO;

import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Stand-in (stubs/) for the maker's library class: the file calls of the FSM server, over HTTP
 * under {serverUrl}/coordinator/el-fsm-service/api/file.
 */
public class FsmApiRequest {

    private final String fileApiUrl;

    private final RestTemplate restTemplate;

    public FsmApiRequest(String serverUrl, RestTemplate restTemplate) {
        this.fileApiUrl = serverUrl + "/coordinator/el-fsm-service/api/file";
        this.restTemplate = restTemplate;
    }

    public ApiResult<CreatFileUploadInfoVO> applyFileUploadInfo(CreatFileUploadInfoParam<?> param) {
        return exchange("/uploadInfo", HttpMethod.POST, new HttpEntity<>(param),
                new ParameterizedTypeReference<ApiResult<CreatFileUploadInfoVO>>() {
                });
    }

    public ApiResult<StartFileUploadVO> startFileUploadResource(Resource resource, StartFileUploadParam<?> param) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>(4);
        form.add("file", resource);
        form.add("fileCode", param.getFileCode());
        form.add("fileToKen", param.getFileToKen());
        return exchange("/upload", HttpMethod.POST, new HttpEntity<>(form),
                new ParameterizedTypeReference<ApiResult<StartFileUploadVO>>() {
                });
    }

    public void download(String fileCode, String childFlag, OutputStream outputStream) {
        downloadStreaming(fileCode, childFlag, outputStream);
    }

    public void downloadStreaming(String fileCode, String childFlag, OutputStream outputStream) {
        restTemplate.execute(fileApiUrl + "/{fileCode}/download?childFlag={childFlag}", HttpMethod.GET, null,
                response -> IOUtils.copy(response.getBody(), outputStream), fileCode, childFlag);
    }

    public ApiResult<String> deleteFile(String fileCode) {
        return exchange("/{fileCode}", HttpMethod.DELETE, null,
                new ParameterizedTypeReference<ApiResult<String>>() {
                }, fileCode);
    }

    public ApiResult<FileUploadInfoVO> findFileCodeOne(String fileCode) {
        return exchange("/{fileCode}", HttpMethod.GET, null,
                new ParameterizedTypeReference<ApiResult<FileUploadInfoVO>>() {
                }, fileCode);
    }

    public ApiResult<PagingVO<FileUploadInfoVO>> search(FileUploadInfoQueryParam<?> param) {
        return exchange("/search", HttpMethod.POST, new HttpEntity<>(param),
                new ParameterizedTypeReference<ApiResult<PagingVO<FileUploadInfoVO>>>() {
                });
    }

    private <R> ApiResult<R> exchange(String path, HttpMethod method, HttpEntity<?> entity,
                                      ParameterizedTypeReference<ApiResult<R>> type, Object... uriVariables) {
        return restTemplate.exchange(fileApiUrl + path, method, entity, type, uriVariables).getBody();
    }
}
