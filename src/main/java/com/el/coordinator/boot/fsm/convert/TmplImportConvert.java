/*
 * MapStruct mapper that turns an import progress DTO into the response shown to callers, reached
 * through INSTANCE.
 */
package com.el.coordinator.boot.fsm.convert;

import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.file.business.dto.ImportRateDTO;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface TmplImportConvert {

    TmplImportConvert INSTANCE = Mappers.getMapper(TmplImportConvert.class);

    /**
     * Unmapped targets are ignored, so rate needs no source field.
     */
    ImportRateRespVO dto2Vo(ImportRateDTO dto);

}
