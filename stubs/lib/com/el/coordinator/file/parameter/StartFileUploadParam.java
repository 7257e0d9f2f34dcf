package com.el.coordinator.file.parameter;

import lombok.Data;

/**
 * Stand-in (stubs/) for the maker's library class: the grant an upload is sent with.
 */
@Data
public class StartFileUploadParam<T> {

    private String fileCode;

    private String fileToKen;
}
