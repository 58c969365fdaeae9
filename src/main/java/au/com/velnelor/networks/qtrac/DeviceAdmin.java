package au.com.velnelor.networks.qtrac;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin receiver of older versions; QTracMainActivity removes it if it is still active.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
}
