package com.pelvaro.workspace.helper

import android.app.Application
import com.pelvaro.workspace.helper.model.IWHProvider

/** The workspace helper as the host app holds it: its application and the provider of its lookups. */
class WorkspaceHelper(val application: Application, val provider: IWHProvider)

/** Makes the app's workspace helper from the helper's Koin definitions. */
class WorkspaceHelperProvider(applicationProvider: Application) : KoinAware {
    val workspaceHelper: WorkspaceHelper? = WorkspaceHelper(applicationProvider, getKoin().get())
}
