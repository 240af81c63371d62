/*
 * Permission check that the menu fills in with player::hasPermission.
 */
package com.elralio.gui;

@FunctionalInterface
public interface PermissionView {
    boolean has(String permission);
}
