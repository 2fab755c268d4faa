package com.bralara.bluetooth.devices.motion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One raw motion sample as the tag sends it: nine signed 16-bit little endian counts, gyroscope
 * X, Y, Z, accelerometer X, Y, Z, magnetometer X, Y, Z.
 */
public class OrientationTrackingRaw
{
    private final short[] values = new short[9];

    /** Reads the nine counts; a shorter value throws BufferUnderflowException. */
    public void setByteArray(byte[] value)
    {
        final ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < values.length; i++) {
            values[i] = buffer.getShort();
        }
    }

    public boolean areAllZero()
    {
        for (short value : values) {
            if (value != 0) {
                return false;
            }
        }
        return true;
    }

    public int getGyroscopeX()
    {
        return values[0];
    }

    public int getGyroscopeY()
    {
        return values[1];
    }

    public int getGyroscopeZ()
    {
        return values[2];
    }

    public int getAccelerometerX()
    {
        return values[3];
    }

    public int getAccelerometerY()
    {
        return values[4];
    }

    public int getAccelerometerZ()
    {
        return values[5];
    }

    public int getMagnetometerX()
    {
        return values[6];
    }

    public int getMagnetometerY()
    {
        return values[7];
    }

    public int getMagnetometerZ()
    {
        return values[8];
    }
}
