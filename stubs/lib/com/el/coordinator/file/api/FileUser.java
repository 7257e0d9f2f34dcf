package com.el.coordinator.file.api;

import lombok.Data;

/**
 * Stand-in (stubs/) for the maker's library class: the user recorded with an import.
 */
@Data
public class FileUser {

    private Long userId;

    private String userName;
}
