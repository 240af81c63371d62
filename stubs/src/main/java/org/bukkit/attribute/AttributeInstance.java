// Stand-in for the Paper API, written for this project from the plug-in's calls; not the real library.
package org.bukkit.attribute;

public final class AttributeInstance {
    private final double value;

    public AttributeInstance(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
