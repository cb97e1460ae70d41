/*
 * Stand-in for the purifier module's BLE SDK (com.ble.*): the GATT UUIDs the app names.
 */
package com.ble.gatt;

import java.util.UUID;

public class GattAttributes {
    /** TI's over-the-air download service. */
    public static final UUID TI_OAD_Service = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
}
