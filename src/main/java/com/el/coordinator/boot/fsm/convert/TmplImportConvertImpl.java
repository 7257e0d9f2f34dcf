/*
 * Copies import progress values from the DTO into a new response object, returning null for a null
 * DTO.
 */
package com.el.coordinator.boot.fsm.convert;

import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.file.business.dto.ImportRateDTO;

public class TmplImportConvertImpl implements TmplImportConvert {

    @Override
    public ImportRateRespVO dto2Vo(ImportRateDTO dto) {
        if (dto == null) {
            return null;
        } else {
            ImportRateRespVO importRateRespVO = new ImportRateRespVO();
            // rate is not set, so it stays null; a DTO with finish false, total 200 and count 50
            // yields exactly those three values.
            importRateRespVO.setFinish(dto.getFinish());
            importRateRespVO.setTotal(dto.getTotal());
            importRateRespVO.setCount(dto.getCount());
            return importRateRespVO;
        }
    }
}
