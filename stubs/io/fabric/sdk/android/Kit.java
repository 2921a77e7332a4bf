// Stand-in for Fabric (not served): the base of a kit passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
