/*
 * Runs an upload in a fixed order: the handler fills in file details, validators may refuse it,
 * storage saves it, then each child processor adds derived files such as thumbnails. The other
 * operations pass straight to storage. All operations but download turn exceptions into a failed
 * ApiResult; download writes to a stream instead of returning a result, so it rethrows as
 * BusinessException.
 */
package com.el.coordinator.boot.fsm.service.impl;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.config.child.ChildProcessor;
import com.el.coordinator.boot.fsm.config.handler.Handlable;
import com.el.coordinator.boot.fsm.config.validator.Validatable;
import com.el.coordinator.boot.fsm.convert.FileConvert;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.dto.FileUploadDTO;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.boot.fsm.service.storage.FileStorageService;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.exception.BusinessException;

import java.io.OutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件服务实现：处理、校验后存储文件，再生成子文件
 *
 * @param <T> 扩展参数类型
 */
public class FileServiceImpl<T> implements FileService<T> {
    private static final Logger log = LoggerFactory.getLogger(FileServiceImpl.class);

    private final FileStorageService<T> fileStorageService;

    private final List<Validatable<T>> validators;

    private final List<ChildProcessor<T>> childProcessors;

    private final Handlable<T> handlable;

    public FileServiceImpl(FileStorageService<T> fileStorageService, List<Validatable<T>> validators,
                           List<ChildProcessor<T>> childProcessors, Handlable<T> handlable) {
        this.fileStorageService = fileStorageService;
        this.validators = validators;
        this.childProcessors = childProcessors;
        this.handlable = handlable;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ApiResult<FileObjRespVO<T>> upload(UploadFileParam<T> uploadFileParam) {
        try {
            // The handler must run first, because the validators read the suffix and size it sets.
            handlable.handle(uploadFileParam);
            // Validators run in list order; the first refusal stops the upload.
            for (Validatable<T> validator : validators) {
                String msg = validator.validate(uploadFileParam);
                if (msg != null) {
                    // A refused upload returns before storage, so nothing is written.
                    return ApiResult.fail(msg);
                }
            }
            FileUploadDTO<T> uploadDTO = new FileUploadDTO<>();
            uploadDTO.setFileParam(uploadFileParam);
            FileObjDTO<T> fileObjDTO = fileStorageService.upload(uploadDTO);
            // Child processors run after the parent is stored because they need its file code; a
            // processor's exception ends the loop and the upload is answered as failed, with the
            // already stored parent and earlier children kept.
            for (ChildProcessor<T> childProcessor : childProcessors) {
                childProcessor.process(uploadFileParam, fileObjDTO, fileStorageService);
            }
            // The response is built from the handled upload details rather than from what storage
            // returned, taking only the file code from storage.
            FileObjRespVO<T> respVO = FileConvert.INSTANCE.uploadFileParam2VO(uploadFileParam);
            respVO.setFileCode(fileObjDTO.getFileCode());
            return ApiResult.ok(respVO);
        } catch (Exception exception) {
            return fail("上传文件失败", exception);
        }
    }

    @Override
    public void download(String fileCode, String childFlag, OutputStream outputStream) {
        try {
            fileStorageService.download(fileCode, childFlag, outputStream);
        } catch (BusinessException exception) {
            throw exception;
        } catch (Exception exception) {
            log.error("下载文件失败", exception);
            throw new BusinessException("下载文件失败");
        }
    }

    @Override
    public ApiResult<String> delete(String fileCode) {
        try {
            fileStorageService.delete(fileCode);
            return ApiResult.ok(fileCode);
        } catch (Exception exception) {
            return fail("删除文件失败", exception);
        }
    }

    @Override
    public ApiResult<List<String>> delete(List<String> fileCodes) {
        try {
            // The whole list goes to storage; with local storage an unknown code stops the batch
            // there, after the earlier codes are already deleted, and the result is a failure.
            fileStorageService.delete(fileCodes);
            return ApiResult.ok(fileCodes);
        } catch (Exception exception) {
            return fail("删除文件失败", exception);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public ApiResult<FileObjRespVO<T>> getByFileCode(String fileCode) {
        try {
            return ApiResult.ok(FileConvert.INSTANCE.dto2VO(fileStorageService.getByFileCode(fileCode)));
        } catch (Exception exception) {
            return fail("查询文件失败", exception);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public ApiResult<List<FileObjRespVO<T>>> queryByFileCode(List<String> fileCodes) {
        try {
            // Each DTO is converted and cast to the typed response; storage decides which codes
            // are left out and in what order.
            List<FileObjRespVO<T>> respVOList = fileStorageService.queryByFileCode(fileCodes).stream()
                    .map(dto -> (FileObjRespVO<T>) FileConvert.INSTANCE.dto2VO(dto))
                    .collect(Collectors.toList());
            return ApiResult.ok(respVOList);
        } catch (Exception exception) {
            return fail("查询文件失败", exception);
        }
    }

    /**
     * Logs the failure; a BusinessException's message is shown after the action's.
     */
    private static <R> ApiResult<R> fail(String msg, Exception exception) {
        log.error(msg, exception);
        // For example, a missing file on delete gives 删除文件失败，文件不存在, while any other exception
        // gives just 删除文件失败.
        return ApiResult.fail(msg + (exception instanceof BusinessException ? "，" + exception.getMessage() : ""));
    }
}
