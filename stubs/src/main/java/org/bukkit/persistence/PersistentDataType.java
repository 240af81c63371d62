// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.persistence;

/** P is how a value is stored, C how it is read back; here both are the value itself. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
    };
}
