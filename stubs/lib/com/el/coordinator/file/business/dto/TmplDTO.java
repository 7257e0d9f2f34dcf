package com.el.coordinator.file.business.dto;

import lombok.Data;

import java.io.Serializable;

/**
 * Stand-in (stubs/) for the maker's library class: an import template as the FSM server
 * describes it; -1 in dataLimitPer or asyncThreshold means no limit.
 */
@Data
public class TmplDTO implements Serializable {

    private String code;

    private Boolean enabled;

    private Integer concurrentLimit;

    private Integer dataLimitPer;

    private Integer asyncThreshold;
}
