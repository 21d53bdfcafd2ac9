package com.lorralia.pocketLock;

import android.app.admin.DeviceAdminReceiver;

/** The device admin (force-lock policy) that lets LockService lock the screen. */
public class AdminReceiver extends DeviceAdminReceiver
{
}
