package com.el.coordinator.boot.fsm.common;

/**
 * 文件存储方式
 */
public enum StorageEnum {
    /**
     * 本地存储
     */
    LOCAL,
    /**
     * 远程文件服务器存储
     */
    REMOTE,
    /**
     * 自定义存储，由应用提供 FileStorageService 的 bean
     */
    CUSTOMIZE
}
