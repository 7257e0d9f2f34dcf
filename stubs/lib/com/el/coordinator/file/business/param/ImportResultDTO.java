package com.el.coordinator.file.business.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in (stubs/) for the maker's library class: the result of an import, sent to the FSM
 * server.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImportResultDTO {

    private Boolean success;

    private Long numSuc;

    private String failMsg;
}
