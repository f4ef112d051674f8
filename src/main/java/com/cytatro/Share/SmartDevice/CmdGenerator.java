/*
 * Builds framed command bytes for a device: 0x55 0xAA, then payload length (low byte, high byte),
 * control 0x1, dataId, payload, checksum, and trailer 0x16.
 */
package com.cytatro.Share.SmartDevice;

public class CmdGenerator {
    public static byte[] generator(int dataId) {
        return generator(dataId, new byte[0]);
    }

    public static byte[] generator(int dataId,byte[] data) {
        int prefixLength=3;
        byte[] cmd=new byte[prefixLength+5+data.length];
        cmd[0]=(byte) 0x55;
        cmd[1]=(byte) 0xaa;
        cmd[2]=(byte) data.length;
        cmd[3]=(byte) (data.length>>8);
        cmd[4]=(byte) 0x1; //control
        cmd[5]=(byte)dataId; //dataId
        // The checksum is the payload's byte sum, wrapping at 256: {0x01,0x02} gives 0x03, and an
        // empty payload gives 0.
        byte sum=0;
        for(int i=prefixLength+3;i<cmd.length-2;++i){
            cmd[i]=data[i-(prefixLength+3)];
            sum+=data[i-(prefixLength+3)];
        }
        cmd[cmd.length-2]=sum; //checksum
        cmd[cmd.length-1]=(byte) (0x16);
        return cmd;
    }

}
