package com.el.coordinator.core.common.jpa.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in (stubs/) for the maker's library class: one page of a query.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PagingVO<T> implements Serializable {

    private long total;

    private List<T> records;
}
