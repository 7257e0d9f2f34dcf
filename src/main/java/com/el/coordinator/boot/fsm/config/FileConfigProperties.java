/*
 * Binds settings under the el.fsm prefix: the storage choice, the size limit and blocked suffixes
 * read by the validators, and the settings for local and remote storage. Any value left unset
 * keeps the default given here, such as 100 MB and the fsm-files folder.
 */
package com.el.coordinator.boot.fsm.config;

import com.el.coordinator.boot.fsm.common.StorageEnum;

import lombok.Data;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.util.unit.DataSize;

/**
 * 文件服务配置
 */
@Data
@ConfigurationProperties(prefix = "el.fsm")
public class FileConfigProperties {

    /**
     * 存储方式
     */
    private StorageEnum storageType;

    /**
     * 上传文件的最大大小
     */
    private DataSize maxFileSize = DataSize.ofMegabytes(100);

    /**
     * 禁止上传的文件后缀，如 exe
     */
    private List<String> blockSuffix = new ArrayList<>();

    /**
     * 本地存储配置
     */
    private StorageLocal local = new StorageLocal();

    /**
     * 远程文件服务器配置
     */
    private StorageRemote remote = new StorageRemote();

    @Data
    public static class StorageLocal {
        /**
         * 文件及其信息的存储目录
         */
        private String folder = "fsm-files";
    }

    @Data
    public static class StorageRemote {
        /**
         * 文件服务器地址
         */
        private String serverUrl;
        /**
         * 项目标识
         */
        private String projectFlag;
        /**
         * Connect and read timeouts toward the file server, 10 and 60 seconds unless configured.
         */
        private Duration serverConnectTimeout = Duration.ofSeconds(10);
        private Duration serverReadTimeout = Duration.ofSeconds(60);
    }
}
