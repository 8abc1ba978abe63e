// Stand-in for Fabric (not served): a kit the app hands to Fabric.with.
package io.fabric.sdk.android;

/**
 * Empty, unlike Fabric's Kit.
 */
public abstract class Kit {
}
