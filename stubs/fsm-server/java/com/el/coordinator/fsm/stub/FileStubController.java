/*
 * Keeps everything in four in-memory maps. applyFileUploadInfo issues a grant holding a one-use
 * token and the upload parameters. upload consumes that grant, then stores the file's info and
 * bytes under its code and indexes the parent code plus child flag to the child's code. download
 * uses that index to resolve a child.
 */
package com.el.coordinator.fsm.stub;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import com.el.coordinator.file.parameter.CreatFileUploadInfoParam;
import com.el.coordinator.file.parameter.FileUploadInfoQueryParam;
import com.el.coordinator.file.vo.CreatFileUploadInfoVO;
import com.el.coordinator.file.vo.FileUploadInfoVO;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Stand-in (stubs/) for the FSM server's file calls: an upload is granted (a file code and a
 * token), then stored when sent with that token; a child is found by its parent's code and its
 * child flag.
 */
@RestController
@RequestMapping("/api/file")
public class FileStubController {

    private final Map<String, Grant> grants = new ConcurrentHashMap<>();

    private final Map<String, FileUploadInfoVO> files = new ConcurrentHashMap<>();

    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();

    /**
     * parentFileCode/childFlag to the child's file code
     */
    private final Map<String, String> children = new ConcurrentHashMap<>();

    @PostMapping("/uploadInfo")
    public ApiResult<CreatFileUploadInfoVO> applyFileUploadInfo(@RequestBody CreatFileUploadInfoParam<Object> param) {
        CreatFileUploadInfoVO grant = new CreatFileUploadInfoVO();
        grant.setFileCode(IdUtil.fastSimpleUUID());
        grant.setFileToKen(IdUtil.fastSimpleUUID());
        grants.put(grant.getFileCode(), new Grant(grant.getFileToKen(), param));
        return ApiResult.ok(grant);
    }

    @PostMapping("/upload")
    public ApiResult<FileUploadInfoVO> upload(@RequestParam MultipartFile file, @RequestParam String fileCode,
                                              @RequestParam String fileToKen) throws IOException {
        Grant grant = grants.get(fileCode);
        if (grant == null || !grant.token().equals(fileToKen)) {
            return ApiResult.fail("上传授权无效");
        }
        grants.remove(fileCode);
        CreatFileUploadInfoParam<Object> param = grant.param();
        FileUploadInfoVO info = BeanUtil.copyProperties(param, FileUploadInfoVO.class);
        info.setFileCode(fileCode);
        info.setOriginalName(file.getOriginalFilename());
        info.setFileSize(file.getSize());
        info.setSuffix(FileUtil.extName(file.getOriginalFilename()));
        info.setMimeType(file.getContentType());
        info.setCreated(LocalDateTime.now());
        info.setFileDirectoryPath(param.getProject() + "/" + param.getBusiness());
        info.setFilePath(info.getFileDirectoryPath() + "/" + fileCode);
        info.setDownloadPath("/api/file/" + fileCode + "/download");
        info.setUrl(ServletUriComponentsBuilder.fromCurrentContextPath().path(info.getDownloadPath()).toUriString());
        contents.put(fileCode, file.getBytes());
        files.put(fileCode, info);
        if (StrUtil.isAllNotBlank(param.getParentFileCode(), param.getChildFlag())) {
            children.put(param.getParentFileCode() + "/" + param.getChildFlag(), fileCode);
        }
        return ApiResult.ok(info);
    }

    @GetMapping("/{fileCode}/download")
    public ResponseEntity<byte[]> download(@PathVariable String fileCode, @RequestParam(required = false) String childFlag) {
        String code = StrUtil.isBlank(childFlag) ? fileCode : children.get(fileCode + "/" + childFlag);
        byte[] content = code == null ? null : contents.get(code);
        if (content == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(content);
    }

    @DeleteMapping("/{fileCode}")
    public ApiResult<String> deleteFile(@PathVariable String fileCode) {
        if (files.remove(fileCode) == null) {
            return ApiResult.fail("文件不存在");
        }
        contents.remove(fileCode);
        return ApiResult.ok(fileCode);
    }

    @GetMapping("/{fileCode}")
    public ApiResult<FileUploadInfoVO> findFileCodeOne(@PathVariable String fileCode) {
        FileUploadInfoVO info = files.get(fileCode);
        return info == null ? ApiResult.fail("文件不存在") : ApiResult.ok(info);
    }

    @PostMapping("/search")
    public ApiResult<PagingVO<FileUploadInfoVO>> search(@RequestBody FileUploadInfoQueryParam<Object> param) {
        List<FileUploadInfoVO> found = param.getFileCode().stream().map(files::get).filter(Objects::nonNull)
                .collect(Collectors.toList());
        return ApiResult.ok(new PagingVO<>(found.size(), found.stream().limit(param.getSize()).collect(Collectors.toList())));
    }

    private record Grant(String token, CreatFileUploadInfoParam<Object> param) {
    }
}
