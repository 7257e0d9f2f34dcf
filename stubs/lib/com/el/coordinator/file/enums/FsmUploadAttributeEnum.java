package com.el.coordinator.file.enums;

/**
 * Stand-in (stubs/) for the maker's library enum: the attribute of an uploaded file.
 */
public enum FsmUploadAttributeEnum {
    ACTIVITY
}
