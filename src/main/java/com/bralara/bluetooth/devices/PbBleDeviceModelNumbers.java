package com.bralara.bluetooth.devices;

/**
 * The model numbers of the Bralara devices, as passed to {@link PbBleDeviceFactory} and kept by
 * every {@link PbBleDevice}.
 */
public final class PbBleDeviceModelNumbers
{
    public static final int UNKNOWN = -1;
    /** The first Honey; the only model that gets the legacy security handshake. */
    public static final int HONEY_0 = 0;
    /** The second Honey, with the HONEY_1 battery range. */
    public static final int HONEY_1 = 1;
    public static final int DRAGON = 2;
    public static final int STONE_0 = 4;
    public static final int FINDER = 5;
    public static final int STONE_1 = 6;
    /** Advertised as "snck"; "nock" on the page. */
    public static final int BUZZER1 = 7;
    /** Advertised as "bcmk". */
    public static final int BUZZER2 = 8;

    private PbBleDeviceModelNumbers()
    {
    }

    public static boolean isKnown(int modelNumber)
    {
        switch (modelNumber) {
            case HONEY_0:
            case HONEY_1:
            case DRAGON:
            case STONE_0:
            case FINDER:
            case STONE_1:
            case BUZZER1:
            case BUZZER2:
                return true;
            default:
                return false;
        }
    }

    /**
     * The model number a device advertising the given name is taken to be, compared without
     * case, or {@link #UNKNOWN} for a null or other name. The Stone advertises no name.
     */
    public static int getDefaultModelNumber(String deviceName)
    {
        if (deviceName == null) {
            return UNKNOWN;
        }
        switch (deviceName.toLowerCase()) {
            case PbBleDeviceParserHoney.DEVICE_NAME:
                return HONEY_0;
            case PbBleDeviceParserDragon.DEVICE_NAME:
                return DRAGON;
            case "fndr":
                return FINDER;
            case PbBleDeviceParserBuzzer1.DEVICE_NAME:
                return BUZZER1;
            case "bcmk":
                return BUZZER2;
            default:
                return UNKNOWN;
        }
    }

    public static String toString(int modelNumber)
    {
        final String name;
        switch (modelNumber) {
            case HONEY_0:
                name = "HONEY_0";
                break;
            case HONEY_1:
                name = "HONEY_1";
                break;
            case DRAGON:
                name = "DRAGON";
                break;
            case STONE_0:
                name = "STONE_0";
                break;
            case FINDER:
                name = "FINDER";
                break;
            case STONE_1:
                name = "STONE_1";
                break;
            case BUZZER1:
                name = "BUZZER1";
                break;
            case BUZZER2:
                name = "BUZZER2";
                break;
            default:
                name = "UNKNOWN";
                break;
        }
        return name + '(' + modelNumber + ')';
    }
}
