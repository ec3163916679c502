package com.pelvaro.workspace.helper;

import java.util.List;

import module.KoinModuleDefinition;

public final class WorkspaceRegistry {
    public static final WorkspaceRegistry instance = new WorkspaceRegistry();

    private WorkspaceRegistry() {
    }

    /**
     * Each call asks WorkspaceModules for the list again.
     */
    public final List<KoinModuleDefinition> getItems() {
        return WorkspaceModules.getModules();
    }
}
