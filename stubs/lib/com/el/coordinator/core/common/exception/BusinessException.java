package com.el.coordinator.core.common.exception;

/**
 * Stand-in (stubs/) for the maker's library class: a business error whose message is shown to
 * the user.
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }
}
