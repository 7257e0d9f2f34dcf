/*
 * Hand-written mapper bodies that copy file fields one by one into a new FileObjRespVO. A null
 * input returns null, so callers can pass optional sources straight through.
 */
package com.el.coordinator.boot.fsm.convert;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;

public class FileConvertImpl implements FileConvert {

    @Override
    public FileObjRespVO uploadFileParam2VO(UploadFileParam param) {
        if ( param == null ) {
            return null;
        }

        FileObjRespVO fileObjRespVO = new FileObjRespVO();

        // Only descriptive fields are copied here; fileCode, fileSize, url, width, height and the
        // preview, download and delete URLs stay null.
        fileObjRespVO.setOriginalName( param.getOriginalName() );
        fileObjRespVO.setSuffix( param.getSuffix() );
        fileObjRespVO.setMimeType( param.getMimeType() );
        fileObjRespVO.setFileType( param.getFileType() );
        fileObjRespVO.setUploadTime( param.getUploadTime() );
        fileObjRespVO.setExtraInfo( param.getExtraInfo() );

        return fileObjRespVO;
    }

    @Override
    public FileObjRespVO dto2VO(FileObjDTO dto) {
        if ( dto == null ) {
            return null;
        }

        FileObjRespVO fileObjRespVO = new FileObjRespVO();

        // Copies nine fields, including fileCode and url, but width, height, urlPreview,
        // urlDownload and urlDelete are still left null.
        fileObjRespVO.setFileCode( dto.getFileCode() );
        fileObjRespVO.setOriginalName( dto.getOriginalName() );
        fileObjRespVO.setFileSize( dto.getFileSize() );
        fileObjRespVO.setSuffix( dto.getSuffix() );
        fileObjRespVO.setMimeType( dto.getMimeType() );
        fileObjRespVO.setFileType( dto.getFileType() );
        fileObjRespVO.setUploadTime( dto.getUploadTime() );
        fileObjRespVO.setUrl( dto.getUrl() );
        fileObjRespVO.setExtraInfo( dto.getExtraInfo() );

        return fileObjRespVO;
    }
}
