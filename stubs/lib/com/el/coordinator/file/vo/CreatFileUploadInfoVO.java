package com.el.coordinator.file.vo;

import lombok.Data;

/**
 * Stand-in (stubs/) for the maker's library class: an upload grant, a file code and its token.
 */
@Data
public class CreatFileUploadInfoVO {

    private String fileCode;

    private String fileToKen;
}
