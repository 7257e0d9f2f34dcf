package com.el.coordinator.file.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in (stubs/) for the maker's library class: a file the FSM server holds, as a query
 * answers it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FileUploadInfoVO extends StartFileUploadVO {

    private String filePath;
}
