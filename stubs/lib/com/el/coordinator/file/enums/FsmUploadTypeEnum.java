package com.el.coordinator.file.enums;

/**
 * Stand-in (stubs/) for the maker's library enum: the type of an upload.
 */
public enum FsmUploadTypeEnum {
    FILE
}
