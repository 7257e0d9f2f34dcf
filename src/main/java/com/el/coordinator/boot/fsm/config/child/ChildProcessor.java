package com.el.coordinator.boot.fsm.config.child;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.service.storage.FileStorageService;

/**
 * 子文件处理器：文件存储后，生成并存储它的子文件
 *
 * @param <T> 扩展参数类型
 */
public interface ChildProcessor<T> {

    /**
     * @param uploadFileParam    上传的文件
     * @param fileObjDTO         已存储的文件
     * @param fileStorageService 存储子文件的服务
     */
    void process(UploadFileParam<T> uploadFileParam, FileObjDTO<T> fileObjDTO,
                 FileStorageService<T> fileStorageService) throws Exception;
}
