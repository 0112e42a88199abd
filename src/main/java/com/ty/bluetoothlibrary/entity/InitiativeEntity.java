/*
 * Carries the same 10-byte air-data layout on output, but setValue takes the fields from offset 19
 * of a longer buffer.
 */
package com.ty.bluetoothlibrary.entity;

public class InitiativeEntity extends BaseEntity{
    private static final long serialVersionUID = 1L;
    public byte Head_package = 0x01;
    public byte Head_num = 0x43;
    public byte Power;
    public byte FunL;
    public byte Pm25H;
    public byte Pm25L;
    public byte EVENT;
    public byte RSV = (byte)0xFF;;
    
    /**
     * Reads bytes 19 to 25, so the input needs at least 26 bytes. For example, byte 19 becomes
     * Head_package, byte 20 Head_num, and byte 25 EVENT.
     */
    public void setValue(byte[] value){
        Head_package = value[19];
        Head_num = value[20];
        Power = value[21];
        FunL = value[22];
        Pm25H = value[23];
        Pm25L = value[24];
        EVENT = value[25];
    }

    /**
     * Emits the fields from offset 0 in a 10-byte array, with three RSV bytes at 7 to 9.
     */
    public byte[]   getValue(){
        byte[] value = {Head_package,Head_num,Power,FunL,Pm25H,Pm25L,EVENT,
                RSV,RSV,RSV};
        return value;
    }
}
