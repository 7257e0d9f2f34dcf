package com.el.coordinator.file.parameter;

import com.el.coordinator.file.enums.FsmUploadAttributeEnum;
import com.el.coordinator.file.enums.FsmUploadTypeEnum;

import lombok.Data;

/**
 * Stand-in (stubs/) for the maker's library class: the request for an upload grant.
 */
@Data
public class CreatFileUploadInfoParam<T> {

    private String tenant;

    private String project;

    private String business;

    private FsmUploadAttributeEnum attribute;

    private FsmUploadTypeEnum type;

    private String uploaderCode;

    private String parentFileCode;

    private String childFlag;

    private String attribute1;

    private String attribute2;

    private String attribute3;

    private String attribute4;

    private String attribute5;
}
