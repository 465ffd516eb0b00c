// Stand-in for Kit of the Fabric SDK (not served here): what Fabric.with is given.
package io.fabric.sdk.android;

public abstract class Kit {
}
