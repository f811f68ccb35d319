/*
 * Registers a single native module, a MeshModule built from the given React context, and no view
 * managers.
 */
package com.sellevio.mesh

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Hands MeshModule to React Native; an app adds MeshPackage() to its package list. */
class MeshPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(MeshModule(reactContext))

    /**
     * The module provides no views.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
