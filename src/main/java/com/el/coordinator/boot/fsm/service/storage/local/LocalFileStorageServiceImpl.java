/*
 * Stores files in one flat folder, each data file beside a JSON file holding its details, both
 * named by the file code. A new file gets a random dashless UUID as code; a child gets the parent
 * code joined to its flag, so a parent and its children share a name prefix. getByFileCode and
 * delete treat a code without a JSON file as unknown, while download checks only the data file.
 */
package com.el.coordinator.boot.fsm.service.storage.local;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.config.FileConfigProperties;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;
import com.el.coordinator.boot.fsm.service.storage.FileStorageService;
import com.el.coordinator.core.common.exception.BusinessException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地存储接口实现：文件存为 folder/fileCode，文件信息存为 folder/fileCode.json；
 * 子文件的编码为 上级文件编码_子文件标识
 *
 * @param <T> 附件类型
 */
public class LocalFileStorageServiceImpl<T> implements FileStorageService<T> {

    private static final String INFO_SUFFIX = ".json";

    private final File folder;

    private final ObjectMapper objectMapper;

    public LocalFileStorageServiceImpl(FileConfigProperties.StorageLocal local) {
        // java.io.File rather than FileUtil.file(String): hutool resolves relative paths against
        // the classpath.
        this.folder = FileUtil.mkdir(new File(local.getFolder()).getAbsoluteFile());
        // Registering the modules found on the classpath lets the LocalDateTime upload time
        // serialize when a Java time module is present; ignoring unknown properties lets JSON with
        // fields FileObjDTO lacks still be read.
        this.objectMapper = new ObjectMapper().findAndRegisterModules()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    @Override
    public FileObjDTO<T> upload(FileUploadDTO<T> uploadDTO) throws Exception {
        UploadFileParam<T> fileParam = uploadDTO.getFileParam();
        boolean child = StrUtil.isNotBlank(uploadDTO.getParentFileCode()) && StrUtil.isNotBlank(uploadDTO.getChildFlag());
        // A child's code is fixed by parent and flag, so storing the same flag for the same parent
        // again overwrites the earlier child, e.g. abc with flag thumbnail is always
        // abc_thumbnail.
        String fileCode = child ? uploadDTO.getParentFileCode() + "_" + uploadDTO.getChildFlag() : IdUtil.fastSimpleUUID();
        File dataFile = dataFile(fileCode);
        // The data is written before the info file, so getByFileCode and delete see the code only
        // once both exist; a failure while writing the info file leaves a data file without info.
        FileUtil.writeFromStream(fileParam.getUploadFile().getInputStream(), dataFile);

        FileObjDTO<T> fileObjDTO = new FileObjDTO<>();
        fileObjDTO.setFileCode(fileCode);
        fileObjDTO.setOriginalName(fileParam.getOriginalName());
        fileObjDTO.setFileSize(fileParam.getFileSize());
        fileObjDTO.setSuffix(fileParam.getSuffix());
        fileObjDTO.setMimeType(fileParam.getMimeType());
        fileObjDTO.setFileType(fileParam.getFileType());
        fileObjDTO.setUploadTime(fileParam.getUploadTime());
        fileObjDTO.setFilePath(dataFile.getAbsolutePath());
        fileObjDTO.setExtraInfo(fileParam.getExtraInfo());
        fileObjDTO.setAttribute1(uploadDTO.getAttribute1());
        fileObjDTO.setAttribute2(uploadDTO.getAttribute2());
        fileObjDTO.setAttribute3(uploadDTO.getAttribute3());
        fileObjDTO.setAttribute4(uploadDTO.getAttribute4());
        fileObjDTO.setAttribute5(uploadDTO.getAttribute5());
        objectMapper.writeValue(infoFile(fileCode), fileObjDTO);
        return fileObjDTO;
    }

    @Override
    public void download(String fileCode, String childFlag, OutputStream outputStream) throws Exception {
        // A child is found by rebuilding its code, e.g. abc with flag thumbnail reads
        // abc_thumbnail; a blank flag reads the parent itself.
        File dataFile = dataFile(StrUtil.isBlank(childFlag) ? fileCode : fileCode + "_" + childFlag);
        if (!dataFile.isFile()) {
            throw new BusinessException("文件不存在");
        }
        // Files.copy leaves the output stream open; closing it stays with the caller.
        Files.copy(dataFile.toPath(), outputStream);
    }

    @Override
    public void downloadStreaming(String fileCode, String childFlag, OutputStream outputStream) throws Exception {
        download(fileCode, childFlag, outputStream);
    }

    @Override
    public void delete(String fileCode) throws Exception {
        // A missing info file fails with 文件不存在 before anything is deleted. Deleting a parent code
        // does not touch the files stored under its children's codes.
        existingInfoFile(fileCode);
        FileUtil.del(dataFile(fileCode));
        FileUtil.del(infoFile(fileCode));
    }

    @Override
    public void delete(List<String> fileCodes) throws Exception {
        for (String fileCode : fileCodes) {
            // Codes are deleted one at a time, so an unknown code throws there, leaving the
            // earlier ones deleted and the later ones untouched.
            delete(fileCode);
        }
    }

    @Override
    public FileObjDTO<T> getByFileCode(String fileCode) throws Exception {
        return readInfo(existingInfoFile(fileCode));
    }

    @Override
    public List<FileObjDTO<T>> queryByFileCode(List<String> fileCodes) throws Exception {
        List<FileObjDTO<T>> fileObjDTOList = new ArrayList<>();
        // Unknown codes are skipped; the rest keep the order asked.
        for (String fileCode : fileCodes) {
            if (infoFile(fileCode).isFile()) {
                fileObjDTOList.add(readInfo(infoFile(fileCode)));
            }
        }
        return fileObjDTOList;
    }

    @SuppressWarnings("unchecked")
    private FileObjDTO<T> readInfo(File infoFile) throws Exception {
        // Reads with the raw class, so extraInfo comes back as whatever Jackson builds from the
        // JSON, such as a map, not as T.
        return objectMapper.readValue(infoFile, FileObjDTO.class);
    }

    private File existingInfoFile(String fileCode) {
        File infoFile = infoFile(fileCode);
        if (!infoFile.isFile()) {
            throw new BusinessException("文件不存在");
        }
        return infoFile;
    }

    private File infoFile(String fileCode) {
        // The info path is the data path plus .json, e.g. folder/abc and folder/abc.json.
        return new File(dataFile(fileCode).getPath() + INFO_SUFFIX);
    }

    private File dataFile(String fileCode) {
        return new File(folder, fileCode);
    }
}
