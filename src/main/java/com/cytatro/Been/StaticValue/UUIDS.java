/*
 * Defines Bluetooth LE UUIDs, each a 16-bit value inside the standard Bluetooth base UUID. They
 * cover one custom service with two characteristics named for receiving and sending, the client
 * characteristic configuration descriptor, and the standard device information service with its
 * software revision, serial number and PnP ID characteristics.
 */
package com.cytatro.Been.StaticValue;

import java.util.UUID;

public class UUIDS {
    //hollo
    public static final UUID HOLLO_SERVICE              = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID HOLLO_DATA_RECEIVE         = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID HOLLO_DATA_SEND            = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID DEVICE_SERVICE 			= UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTREV_CHAR 				= UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID SN 						= UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID PNPID 						= UUID.fromString("00002a50-0000-1000-8000-00805f9b34fb");
}
