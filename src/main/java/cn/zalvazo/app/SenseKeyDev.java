/*
 * Holds one scanned Bluetooth device, with its signal strength, address and name, which can cross
 * a Parcel and sorts strongest first.
 */
package cn.zalvazo.app;

import android.os.Parcel;
import android.os.Parcelable;

public class SenseKeyDev implements Parcelable,Comparable<SenseKeyDev>{
	public int Rssi;
	public String addr;
	public String name;
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		String[] addrAndName = new String[]{ addr,name };
		int[] rssiArray  = new int[]{ Rssi };
        // Rssi goes out as a one-element int array, then address and name as a two-element string
        // array; CREATOR reads them back in this order.
        dest.writeIntArray(rssiArray);
        dest.writeStringArray(addrAndName);
	}
	
	public void readFromParcel(Parcel parcel){
		this.addr = parcel.readString();
		this.name = parcel.readString();
		this.Rssi = parcel.readInt();
	}
	
	/**
	 * Rebuilds a device into arrays sized to match what writeToParcel wrote: one int, then two
	 * strings.
	 */
	public static final Parcelable.Creator<SenseKeyDev> CREATOR = new Creator<SenseKeyDev>() {  
        public SenseKeyDev createFromParcel(Parcel source) {  
            SenseKeyDev device = new SenseKeyDev();  
            int[] rssiArray = new int[1];
            String[] addrAndName = new String[2];
            //读取顺序需要和写入顺序一致
            source.readIntArray(rssiArray);
            source.readStringArray(addrAndName);
            device.Rssi = rssiArray[0];
            device.addr = addrAndName[0];
            device.name = addrAndName[1];
            return device;  
        }  
  
        public SenseKeyDev[] newArray(int size) {  
             return null;  
        }  
    };

	public int compareTo(SenseKeyDev other)
	{
		// Sorting with this comparison puts the device with the higher Rssi first; equal Rssi go by
		// address, so two devices never compare equal in the scan's TreeSet.
		if(other.Rssi==this.Rssi){
			return this.addr.compareTo(other.addr);
		}
		// Example: this.Rssi -40, other.Rssi -60; other is not greater, so -1 puts this device
		// first.
		return other.Rssi>this.Rssi?1:-1;
	}
}
