// Stand-in for permissions.dispatcher.PermissionRequest (PermissionsDispatcher). The registry serves only
// its 4.x releases, built on androidx, whose PermissionUtils has no getTargetSdkVersion: the app's
// generated dispatcher, written against the support library, calls it. The callback handed to a rationale dialog.
package permissions.dispatcher;

public interface PermissionRequest {
    /** Asks the system for the permission again. */
    void proceed();

    /** Gives up on the request. */
    void cancel();
}
