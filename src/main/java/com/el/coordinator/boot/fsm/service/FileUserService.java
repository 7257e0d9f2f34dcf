/*
 * Supplies the current file user to callers that need one.
 */
package com.el.coordinator.boot.fsm.service;

import com.el.coordinator.file.api.FileUser;

public interface FileUserService {

    FileUser currentUser();

}
