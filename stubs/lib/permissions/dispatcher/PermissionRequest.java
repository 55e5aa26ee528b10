// Stand-in for PermissionsDispatcher (permissions.dispatcher, not served by Maven Central): a pending
// permission request that the user may let go on or cancel.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
