// Stand-in for permissions.dispatcher.PermissionRequest (PermissionsDispatcher, not served by any
// registry): the callback handed to a rationale dialog.
package permissions.dispatcher;

public interface PermissionRequest {
    /** Asks the system for the permission again. */
    void proceed();

    /** Gives up on the request. */
    void cancel();
}
