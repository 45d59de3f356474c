/*
 * Routes the fragment's need for coarse location permission through runtime permission checks and
 * sends each outcome to the matching fragment callback. A check goes straight to
 * promptForLocationPermission, shows the rationale dialog with a request object that resumes or
 * abandons the flow, or asks the system, whose answer returns through onRequestPermissionsResult
 * under request code 0.
 */
package com.ralrotor.app.ui.fragment.intro;

import android.os.Build;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class WifiBtInfoFragmentPermissionsDispatcher {
  private static final int REQUEST_PROMPTFORLOCATIONPERMISSION = 0;

  private static final String[] PERMISSION_PROMPTFORLOCATIONPERMISSION = new String[] {"android.permission.ACCESS_COARSE_LOCATION"};

  private WifiBtInfoFragmentPermissionsDispatcher() {
  }

  static void promptForLocationPermissionWithCheck(WifiBtInfoFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_PROMPTFORLOCATIONPERMISSION)) {
      target.promptForLocationPermission();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_PROMPTFORLOCATIONPERMISSION)) {
        target.onLocationRationaleRequested(new PromptForLocationPermissionPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_PROMPTFORLOCATIONPERMISSION, REQUEST_PROMPTFORLOCATIONPERMISSION);
      }
    }
  }

  static void onRequestPermissionsResult(WifiBtInfoFragment target, int requestCode,
      int[] grantResults) {
    // Results under any other request code are ignored.
    switch (requestCode) {
      case REQUEST_PROMPTFORLOCATIONPERMISSION:
        // For a target SDK below 23 the grant results are not relied on; the permission is checked
        // directly and its absence counts as a denial.
        if (PermissionUtils.getTargetSdkVersion(target.getActivity()) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_PROMPTFORLOCATIONPERMISSION)) {
          target.onLocationPermissionDenied();
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.promptForLocationPermission();
        } else {
          // A denial with no rationale due means the user chose never to be asked again, so only
          // settings can grant it.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target.getActivity(), PERMISSION_PROMPTFORLOCATIONPERMISSION)) {
            target.onNeverAskAgain();
          } else {
            target.onLocationPermissionDenied();
          }
        }
        break;
      default:
        break;
    }
  }

  private static final class PromptForLocationPermissionPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending rationale dialog does not keep the fragment alive; proceed and
     * cancel do nothing once it is gone.
     */
    private final WeakReference<WifiBtInfoFragment> weakTarget;

    private PromptForLocationPermissionPermissionRequest(WifiBtInfoFragment target) {
      this.weakTarget = new WeakReference<WifiBtInfoFragment>(target);
    }

    @Override
    public void proceed() {
      WifiBtInfoFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_PROMPTFORLOCATIONPERMISSION, REQUEST_PROMPTFORLOCATIONPERMISSION);
    }

    @Override
    public void cancel() {
      WifiBtInfoFragment target = weakTarget.get();
      if (target == null) return;
      target.onLocationPermissionDenied();
    }
  }
}
