/*
 * Holds a byte array by reference so methods can hand bytes back through a parameter, and writes
 * it to an Android Parcel as a length followed by the bytes. A null array and an empty array are
 * both written as length 0, so both come back as null.
 */
package com.valtador.encrypt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 存放动态数组，并实现Parcelable接口
 *
 */
public class DynByteArray implements Parcelable{
	
	/**对byte数组的引用*/
	private byte[] arrayDat = null;
	
	public DynByteArray(){
		//构造一个空的
	}
	
	public DynByteArray(byte[] dat){
		//对byte数组的引用
		arrayDat = dat;
	}
	
	/**
	 * 获取该数组存放的数据
	 * @return 返回引用变量的参数
	 */
	public byte[] getData(){
		// May be null when nothing has been set.
		return arrayDat;
	}
	
	/**
	 * 设置一个字节数组的引用
	 * @param dat 存放数据的字节数组
	 */
	public void setData(byte[] dat){
		arrayDat = dat;
	}
	
	/**
	 * 通过复制字节数组中的值构造成一个引用变量
	 * @param dat 源数组
	 * @param pos 要复制的起始位置
	 * @param size 复制的长度
	 */
	public void setData(byte[] dat,int pos,int size){
		
		//构造分配数组大小的数组
		arrayDat = new byte[size];
		//通过复制给内部赋值
		System.arraycopy(dat, pos, arrayDat, 0, size);
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		 // Length 0 is written with no byte array after it, for both null and empty data.
		 if (arrayDat == null) {
			 dest.writeInt(0);
		 }
		 else {
			 dest.writeInt(arrayDat.length);//写入字节数组的长度
			 if(arrayDat.length!=0){
				 dest.writeByteArray(arrayDat);
			 }
		 }
	}

	 public static final Parcelable.Creator<DynByteArray> CREATOR 
	 = new Parcelable.Creator<DynByteArray>() {
		 	public DynByteArray createFromParcel(Parcel in) {

		 		byte[] dat = null;
		 		// A length of 0 leaves dat null, so an empty array becomes null after a round
		 		// trip.
		 		int len = in.readInt();
		 		if(len!=0){
		 			dat = new byte[len];
		 			// Parcel.readByteArray requires the array length to equal the one
		 			// writeByteArray stored, so dat is sized from the leading length.
		 			in.readByteArray(dat);
		 		}
		 		
		 		return new DynByteArray(dat);
		 	}

		 	public DynByteArray[] newArray(int size) {
		 		return new DynByteArray[size];
		 	}
	 };
	 
	 
	/**
	 * 处理序列化读取我们所为于对象里面的字节数组
	 * @param in Parcel实例
	 */
	public void readFromParcel(Parcel in){
		// On length 0 the current arrayDat is left unchanged rather than cleared.
		int len = in.readInt();
		if(len!=0){
			arrayDat = new byte[len];
			in.readByteArray(arrayDat);	
		}
	}
}
