// Stand-in for Fabric's Kit (io.fabric.sdk.android): the base type of what Fabric.with starts.
package io.fabric.sdk.android;

/**
 * Not generic here, unlike Fabric's Kit<Result>.
 */
public abstract class Kit {
}
