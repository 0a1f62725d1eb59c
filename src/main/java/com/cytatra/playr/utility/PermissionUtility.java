/*
 * Answers, without requesting anything, whether the app holds fine location or external-storage
 * read permission; both go through one ContextCompat self-permission check.
 */
package com.cytatra.playr.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtility {

  public static boolean checkFineLocationPermission(Context context) {
    return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
  }

  public static boolean checkReadStoragePermission(Context context) {
    return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
  }

  private static boolean isGranted(Context context, String permission) {
    return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }
}
