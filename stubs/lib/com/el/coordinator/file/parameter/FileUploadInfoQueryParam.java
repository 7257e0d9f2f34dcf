package com.el.coordinator.file.parameter;

import lombok.Data;

import java.util.List;

/**
 * Stand-in (stubs/) for the maker's library class: a search for files by code, first page of
 * the given size.
 */
@Data
public class FileUploadInfoQueryParam<T> {

    private List<String> fileCode;

    private int size;
}
