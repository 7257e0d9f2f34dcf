/*
 * Declares the MapStruct mapper that turns upload parameters and stored-file DTOs into the file
 * response object. INSTANCE gives callers a shared implementation without dependency injection.
 */
package com.el.coordinator.boot.fsm.convert;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface FileConvert {

    FileConvert INSTANCE = Mappers.getMapper(FileConvert.class);

    @Mappings({
            // Upload parameters are converted without a size, so fileSize stays null on the
            // result.
            @Mapping(target = "fileSize", ignore = true)
    })
    FileObjRespVO uploadFileParam2VO(UploadFileParam param);

    FileObjRespVO dto2VO(FileObjDTO dto);
}
