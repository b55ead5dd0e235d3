/*
 * Holds one loyalty card's id, name, vendor, barcode text and type, and its image, and lets
 * Android pass it between components as a Parcelable. The image is kept as a decoded Bitmap.
 * getBitmapByteArray encodes it to PNG bytes for storage or parceling, and setBitmapFromByteArray
 * decodes bytes back and keeps them in mBitmapByteArray. writeToParcel and readFromParcel handle
 * the fields in the same order, ending with the image length and bytes.
 */
package com.solnodor.eureka.offers.loyalty;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class LoyaltyCard implements Parcelable{
	
	private int mId;
	private String mName;
	private String mBarcode;
	private String mBarcodeType;
	private Bitmap mBitmap;
	/**
	 * Holds the last bytes given to setBitmapFromByteArray; getBitmapByteArray builds fresh bytes
	 * from the bitmap and does not read this field.
	 */
	private byte[] mBitmapByteArray;
	private String mVendor;
	
	public void setId(int id) {
		mId = id;
	}
	
	public int getId() {
		return mId;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		this.mName = name;
	}
	
	public String getVendor() {
		return mVendor;
	}
	
	public void setVendor(String vendor) {
		this.mVendor = vendor;
	}
	
	public String getBarcode() {
		return mBarcode;
	}
	
	public void setBarcode(String barcode) {
		this.mBarcode = barcode;
	}
	
	public String getBarcodeType() {
		return mBarcodeType;
	}
	
	public void setBarcodeType(String type) {
		mBarcodeType = type;
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	/**
	 * Needs a bitmap to be set, since getBitmap() is dereferenced directly; the quality value 100
	 * has no effect on PNG, which is lossless.
	 */
	public byte[] getBitmapByteArray() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
		
		return baos.toByteArray();
		
	}
	
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public void setBitmapFromByteArray(byte[] byteArray) {
		mBitmapByteArray = byteArray;
		ByteArrayInputStream imageStream = new ByteArrayInputStream(byteArray);
		setBitmap(BitmapFactory.decodeStream(imageStream));
	}
	
	
	/* Required to implement Parcelable */
	public static final Parcelable.Creator<LoyaltyCard> CREATOR = new Creator<LoyaltyCard>() {

		@Override
		public LoyaltyCard createFromParcel(Parcel source) {
			return new LoyaltyCard(source);     
		}

		@Override
		public LoyaltyCard[] newArray(int size) {
			return new LoyaltyCard[size];
		}
	};
	
	public LoyaltyCard () {
		
	}
	
	public LoyaltyCard(String name, Bitmap bitmap) {
		setName(name);
		setBitmap(bitmap);
	}
	
	public LoyaltyCard(String name, String barcode, Bitmap bitmap) {
		setName(name);
		setBarcode(barcode);
		setBitmap(bitmap);
	}
	
	public LoyaltyCard(int id, String name, String barcode, Bitmap bitmap) {
		setId(id);
		setName(name);
		setBarcode(barcode);
		setBitmap(bitmap);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public LoyaltyCard(Parcel in){
		readFromParcel(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(getId());
		dest.writeString(getName());
		dest.writeString(getVendor());
		dest.writeString(getBarcode());
		dest.writeString(getBarcodeType());
		// Re-encodes the current bitmap so that mBitmapByteArray matches it before its length and
		// bytes are written.
		setBitmapFromByteArray(getBitmapByteArray());
		dest.writeInt(mBitmapByteArray.length);
		dest.writeByteArray(mBitmapByteArray);
	}

	private void readFromParcel(Parcel in){
		this.setId(in.readInt());
		this.setName(in.readString());
		this.setVendor(in.readString());
		this.setBarcode(in.readString());
		this.setBarcodeType(in.readString());
		// The length written first sizes the array, because readByteArray expects an array of
		// exactly the stored length.
		mBitmapByteArray = new byte[in.readInt()];
		in.readByteArray(mBitmapByteArray);
		this.setBitmapFromByteArray(mBitmapByteArray);
	}

}
