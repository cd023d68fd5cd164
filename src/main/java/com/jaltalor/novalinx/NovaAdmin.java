package com.jaltalor.novalinx;

import android.app.admin.DeviceAdminReceiver;

// Device admin with the force-lock policy alone (xml/nova_admin), so "Screen off" can lock.
public class NovaAdmin extends DeviceAdminReceiver {}
