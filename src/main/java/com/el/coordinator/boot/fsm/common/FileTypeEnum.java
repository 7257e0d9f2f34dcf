package com.el.coordinator.boot.fsm.common;

/**
 * 常见的文件类型
 */
public enum FileTypeEnum {
    /**
     * 图片
     */
    IMAGE,
    /**
     * 音频
     */
    AUDIO,
    /**
     * 视频
     */
    VIDEO
}
