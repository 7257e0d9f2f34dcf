/*
 * Holds the outcome of a data import, and the sync flag tells which of the two nested results is
 * filled. A synchronous run returns its counts and failure texts at once. An asynchronous run
 * returns only the import id, which the caller then uses to poll progress.
 */
package com.el.coordinator.boot.fsm.model.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Builder;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 数据导入结果应答VO
 */
@Data
@Builder
@ApiModel(description = "导入结果")
public class ImportResultRespVO implements Serializable {
	private static final long serialVersionUID = -2819268049473549541L;

	/**
	 * True when the rows were imported within the request, so syncResult is set; false when they
	 * run in the background, so only asyncResult is set.
	 */
	@ApiModelProperty("是否是同步导入")
	private Boolean sync;

	@ApiModelProperty("同步导入结果")
	private SyncResult syncResult;

	@ApiModelProperty("异步导入结果")
	private AsyncResult asyncResult;

	@Data
	@Builder
	@ApiModel(value = "Fsm_ImportResult_SyncResult", description = "同步导入结果")
	public static class SyncResult implements Serializable {
		private static final long serialVersionUID = 5467202772116021540L;

		@ApiModelProperty("导入总数")
		private Integer total;

		@ApiModelProperty("导入成功数量")
		private Integer numSuccess;

		/**
		 * One text per failed record. For background runs these are gathered from every batch.
		 */
		@ApiModelProperty("导入失败记录")
		private List<String> failRecords;

	}

	@Data
	@Builder
	@ApiModel(value = "Fsm_ImportResult_AsyncResult", description = "异步导入结果")
	public static class AsyncResult implements Serializable {
		private static final long serialVersionUID = -8128558468641849223L;

		@ApiModelProperty("导入记录标识")
		private Long importId;

	}

}
