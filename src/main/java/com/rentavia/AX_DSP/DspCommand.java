package com.rentavia.AX_DSP;

public class DspCommand
{
    private DSP_COMMANDS command;
    private final byte[] byte_data;
    private int number_bytes;

    DspCommand()
    {
        byte_data = new byte[16];
        number_bytes = 16;
    }

    DspCommand(DSP_COMMANDS c)
    {
        byte_data = new byte[16];
        number_bytes = 16;
        command = c;
    }

    /**
     * Stores i low byte first in a 2-byte buffer, like SetData(int) and matching GetDataInt:
     * 0x1234 gives {0x34, 0x12} and reads back as 4660.
     */
    DspCommand(DSP_COMMANDS c, int i)
    {
        command = c;
        byte_data = new byte[2];
        number_bytes = 2;
        byte_data[0] = (byte) (i & 0xff);
        byte_data[1] = (byte) (i >> 8);
    }

    public void SetCommand(DSP_COMMANDS c)
    {
        command = c;
    }

    public DSP_COMMANDS GetCommand()
    {
        return command;
    }

    public void SetData(byte b)
    {
        byte_data[0] = b;
    }

    public void SetData(byte b1, byte b2)
    {
        byte_data[0] = b1;
        byte_data[1] = b2;
    }

    public void SetData(byte b1, byte b2, byte b3)
    {
        byte_data[0] = b1;
        byte_data[1] = b2;
        byte_data[2] = b3;
    }

    public void SetData(byte[] data)
    {
        // Copies all of data; more bytes than the buffer holds (16, or 2 after the int
        // constructor) throws ArrayIndexOutOfBoundsException.
        for (int i=0; i<data.length; i++)
            byte_data[i] = data[i];
    }

    public void SetData(int data)
    {
        byte_data[0] = (byte) (data & 0xff);
        byte_data[1] = (byte) ((data >> 8) & 0xff);
    }

    public String GetIdString()
    {
        return Integer.toString(command.getIdCode());
    }

    public int GetDataInt()
    {
        return ((byte_data[1] & 0xFF) *256) + (byte_data[0] & 0xFF);
    }

    //method for variable length data
    public void SetData(byte[] data, int bytes)
    {
        System.arraycopy(data, 0, byte_data, 0, bytes);
        number_bytes = bytes;
    }

    // packs the 2 byte command ID followed by 8 data bytes into a 16 byte buffer
    public byte[] GetCommandData()
    {
        // The ID goes low byte first in bytes 0-1, then 8 data bytes whatever number_bytes says,
        // fewer if the buffer is shorter; the rest stay zero.
        byte[] data = new byte[16];

        int id = command.getIdCode();

        data[0] = (byte) (id & 0xff);           //low byte
        data[1] = (byte) ((id >> 8) & 0xff);    //high byte
        int bd_index = 0;

        for (int i=2; i<10 && bd_index < byte_data.length; i++)
        {
            data[i] = byte_data[bd_index++];
        }
        return data;
    }
}
