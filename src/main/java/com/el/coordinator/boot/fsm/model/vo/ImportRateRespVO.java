/*
 * Progress report for a data import that can be built with setters, the builder or the
 * all-arguments constructor. The no-argument constructor supports setter-based filling, as in
 * TmplImportConvertImpl.
 */
package com.el.coordinator.boot.fsm.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 导入进度
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ApiModel(description = "导入进度")
public class ImportRateRespVO implements Serializable {

    private static final long serialVersionUID = -6447608047256329586L;

    @ApiModelProperty("是否导入完毕")
    private Boolean finish;

    @ApiModelProperty("记录总数")
    private Long total;

    @ApiModelProperty("已导入数量")
    private Long count;

    /**
     * Not filled by TmplImportConvertImpl, so it is null after conversion.
     */
    @ApiModelProperty("导入进度")
    private String rate;

}
