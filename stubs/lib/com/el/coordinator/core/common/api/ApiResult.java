package com.el.coordinator.core.common.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * Stand-in (stubs/) for the maker's library class: the answer wrapper of the REST calls,
 * JSON both ways.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApiResult<T> implements Serializable {

    private boolean success;

    private String msg;

    private T data;

    public static <T> ApiResult<T> ok(T data) {
        return new ApiResult<>(true, "操作成功", data);
    }

    public static <T> ApiResult<T> fail(String msg) {
        return new ApiResult<>(false, msg, null);
    }
}
