/*
 * Singleton whose getItems delegates to WorkspaceModules.getModules on every call and caches
 * nothing here.
 */
package com.pelvaro.workspace.helper;

import java.util.List;

import org.koin.core.module.Module;

public final class WorkspaceRegistry {
    public static final WorkspaceRegistry instance = new WorkspaceRegistry();

    private WorkspaceRegistry() {
    }

    public final List<Module> getItems() {
        return WorkspaceModules.getModules();
    }
}
