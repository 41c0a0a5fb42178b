/*
 * Capacitor plugin named SkinFiles, registered by MainActivity; the page calls none of its methods
 * yet, so it declares none.
 */
package ru.belrelio.client;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SkinFiles")
public class SkinFilesPlugin extends Plugin {
}
