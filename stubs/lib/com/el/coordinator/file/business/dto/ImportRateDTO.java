package com.el.coordinator.file.business.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * Stand-in (stubs/) for the maker's library class: the progress of one import, cached in Redis
 * while it runs.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImportRateDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean finish;

    private Long total;

    private Long count;

    private String tmplCode;
}
