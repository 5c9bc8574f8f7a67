/*
 * Holds the fault data read for one system: its ID bytes, type, state byte, fault-count bytes and
 * five lists of per-fault entries. Each list can be grown one entry at a time with its add method
 * or replaced whole with its setter. Getters return the live list, so changes a caller makes show
 * up in the model.
 */
package com.renvenix.golo.inspection.model;

import java.util.ArrayList;

public class DiagInfoModel
{
    private byte[] sysID;
    private byte sysType ;
    private byte[] faultNumber;
    /**
     * The raw ArrayList type lets any object in, though the add methods store only byte arrays.
     * Each list starts empty so add works before any setter, but setting a list to null makes the
     * next add throw NullPointerException.
     */
    private ArrayList faultIDs = new ArrayList<byte[]>();
    private ArrayList faultStates = new ArrayList<byte[]>();
    private ArrayList faultLengths = new ArrayList<byte[]>();
    private ArrayList faultStrs = new ArrayList<byte[]>();
    private byte sysState;

    public byte[] getSysID()
    {
        return sysID;
    }

    public void setSysID(byte[] sysID)
    {
        this.sysID = sysID;
    }

    public byte getSysType()
    {
        return sysType;
    }

    public void setSysType(byte sysType)
    {
        this.sysType = sysType;
    }

    public byte[] getFaultNumber()
    {
        return faultNumber;
    }

    public void setFaultNumber(byte[] faultNumber)
    {
        this.faultNumber = faultNumber;
    }

    public ArrayList getFaultIDs()
    {
        return faultIDs;
    }
    public void addFaultID(byte[] faultID)
    {
        faultIDs.add(faultID);
    }
    /**
     * Keeps the caller's list by reference, so later changes to that list change this model too.
     */
    public void setFaultIDs(ArrayList faultIDs)
    {
        this.faultIDs = faultIDs;
    }

    public ArrayList getFaultStates()
    {
        return faultStates;
    }
    public void addfaultState(byte[] faultState)
    {
        faultStates.add(faultState);
    }
    public void setFaultStates(ArrayList faultStates)
    {
        this.faultStates = faultStates;
    }

    public ArrayList getFaultLengths()
    {
        return faultLengths;
    }
    public void addFaultLength(byte[] faultLength)
    {
        faultLengths.add(faultLength);
    }
    public void setFaultLengths(ArrayList faultLengths)
    {
        this.faultLengths = faultLengths;
    }

    public ArrayList getFaultStrs()
    {
        return faultStrs;
    }

    public void addFaultStr(byte[] faultStr)
    {
        faultStrs.add(faultStr);
    }
    public void setFaultStrs(ArrayList faultStrs)
    {
        this.faultStrs = faultStrs;
    }

    public byte getSysState()
    {
        return sysState;
    }

    public void setSysState(byte sysState)
    {
        this.sysState = sysState;
    }

    /**
     * Unlike the other lists, this one holds single bytes, which add autoboxes to Byte.
     */
    private ArrayList faultCurrentState = new ArrayList();
    public  void  addFaultCurrentState(byte mStates)
    {
        faultCurrentState.add(mStates);
    }
    public void setFaultCurrentState(ArrayList faultCurrentState)
    {
        this.faultCurrentState  = faultCurrentState;
    }
    public ArrayList getFaultCurrentState()
    {
        return faultCurrentState;
    }
}
