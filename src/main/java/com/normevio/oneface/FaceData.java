/*
 * Holds one image record as a single byte array: a little-endian header that starts with width and
 * height, followed by width*height pixel bytes. Records are built from pixel buffers or rebuilt
 * from serialized bytes, optionally at an offset. Several records can be packed back to back into
 * one array and split apart again. Splitting reads each header's width and height to find where
 * the next record starts.
 */
package com.normevio.oneface;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class FaceData {
	byte[] data = null;

	/**
	 * Writes value in little-endian order into ary[nIndex..nIndex+3]; for example, 300 (0x12C)
	 * becomes 0x2C, 0x01, 0x00, 0x00.
	 */
	private void setIntValueToByteArray(byte[] ary, int value, int nIndex) {
		ary[nIndex] = (byte) (value & 0xff);
		ary[nIndex + 1] = (byte) ((value >> 8) & 0xff);
		ary[nIndex + 2] = (byte) ((value >> 16) & 0xff);
		ary[nIndex + 3] = (byte) ((value >> 24) & 0xff);
	}

	/**
	 * Reverses setIntValueToByteArray; masking each byte with 0xff stops bytes above 127 from
	 * sign-extending into the higher bits.
	 */
	public static int getIntValueToByteArray(byte[] ary, int nIndex) {
		int ret = ((ary[nIndex + 3] & 0xff) << 24)
				| ((ary[nIndex + 2] & 0xff) << 16)
				| ((ary[nIndex + 1] & 0xff) << 8)
				| ((ary[nIndex] & 0xff));
		return ret;
	}

	/**
	 * Builds a record whose header is only 8 bytes (width, height) before the pixels; data must
	 * hold at least width*height bytes or arraycopy throws.
	 */
	public FaceData(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = new byte[8 + width * height];
		setIntValueToByteArray(this.data, width, 0);
		setIntValueToByteArray(this.data, height, 4);
		System.arraycopy(data, 0, this.data, 8,
				width * height);
	}

	/**
	 * Writes the full HEADER_SIZE header: width, height, then left, top, right, bottom at offsets
	 * 8, 12, 16 and 20, with the pixels starting at HEADER_SIZE.
	 */
	public FaceData(int width, int height, int left, int top, int right,
			int bottom, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = new byte[FaceScanner.HEADER_SIZE + width * height];
		setIntValueToByteArray(this.data, width, 0);
		setIntValueToByteArray(this.data, height, 4);
		setIntValueToByteArray(this.data, left, 8);
		setIntValueToByteArray(this.data, top, 12);
		setIntValueToByteArray(this.data, right, 16);
		setIntValueToByteArray(this.data, bottom, 20);

		System.arraycopy(data, 0, this.data, FaceScanner.HEADER_SIZE, width
				* height);
	}

	/**
	 * Wraps rawData as this record's backing array and decodes width and height from its first
	 * eight bytes.
	 */
	private FaceData(byte[] rawData) {
		this.data = rawData;
		width = (rawData[0] & 0xff) | ((rawData[1] & 0xff) << 8)
				| ((rawData[2] & 0xff) << 16) | ((rawData[3] & 0xff) << 24);
		height = (rawData[4] & 0xff) | ((rawData[5] & 0xff) << 8)
				| ((rawData[6] & 0xff) << 16) | ((rawData[7] & 0xff) << 24);
	}

	/**
	 * Copies one record with a HEADER_SIZE header starting at pos, so the caller must already have
	 * read width and height from that position.
	 */
	private FaceData(int width, int height, byte[] rawData, int pos) {
		this.data = new byte[width * height + FaceScanner.HEADER_SIZE];
		System.arraycopy(rawData, pos, this.data, 0, width * height + FaceScanner.HEADER_SIZE);
		this.width = width;
		this.height = height;
	}

	/**
	 * Hands back the backing array itself, so writing to the result changes this record.
	 */
	public static byte[] toRawBytes(FaceData faceData) {
		return faceData.data;
	}

	public static FaceData fromRawBytes(byte[] rawData) {
		return new FaceData(rawData);
	}

	public static FaceData fromRawBytes(byte[] rawData, int pos) {
		int w = (rawData[pos] & 0xff) | ((rawData[pos + 1] & 0xff) << 8)
				| ((rawData[pos + 2] & 0xff) << 16)
				| ((rawData[pos + 3] & 0xff) << 24);
		int h = (rawData[pos + 4] & 0xff) | ((rawData[pos + 5] & 0xff) << 8)
				| ((rawData[pos + 6] & 0xff) << 16)
				| ((rawData[pos + 7] & 0xff) << 24);
		Log.e("FaceData", String.format("w = %d, h=%d", w, h));
		return new FaceData(w, h, rawData, pos);
	}

	/**
	 * Takes the last width*height bytes, which works whether the header is 8 bytes or HEADER_SIZE.
	 */
	public byte[] getFaceBytes() {
		return Arrays.copyOfRange(data, data.length - width * height,
				data.length);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	int width;
	int height;

	/**
	 * Concatenates the raw bytes of the first three records in list order; returns null for fewer
	 * than three, and entries past the third are ignored. Three 100x100 records with 24-byte
	 * headers give 3 * (10000 + 24) = 30072 bytes.
	 */
	public static byte[] fourFaceDataToRawBytes(ArrayList<FaceData> faces) {
		byte[] bytes = null;
		if (faces.size() < 3)
			return null;

		byte[][] data = new byte[3][];
		int size = 0;
		// A first pass sums the lengths so the output array is allocated once, at its exact size.
		for (int i = 0; i < 3; ++i) {
			data[i] = FaceData.toRawBytes(faces.get(i));
			size += data[i].length;
		}

		bytes = new byte[size];
		size = 0;
		for (int i = 0; i < 3; ++i) {
			System.arraycopy(data[i], 0, bytes, size, data[i].length);
			size += data[i].length;
		}

		return bytes;
	}

	/**
	 * Each record's offset is found by reading w and h at the current position and advancing by w
	 * * h + HEADER_SIZE. A fourth record is read only when bytes remain after the third.
	 */
	public static ArrayList<FaceData> rawBytesToFourFaceData(byte[] faces) {
		int len = 0;

		FaceData data1 = FaceData.fromRawBytes(faces, 0);
		// Offsets assume every record uses the HEADER_SIZE header; a 100x120 first record puts the
		// second one at 12000 + 24 = 12024.
		len = data1.getWidth() * data1.getHeight() + FaceScanner.HEADER_SIZE;
		FaceData data2 = FaceData.fromRawBytes(faces, len);
		len += (data2.getWidth() * data2.getHeight() + FaceScanner.HEADER_SIZE);
		FaceData data3 = FaceData.fromRawBytes(faces, len);
		len += (data3.getWidth() * data3.getHeight() + FaceScanner.HEADER_SIZE);
		FaceData data4 = len < faces.length ? FaceData.fromRawBytes(faces, len) : null;

		ArrayList<FaceData> array = new ArrayList<FaceData>();
		array.add(data1);
		array.add(data2);
		array.add(data3);
		if (data4 != null)
			array.add(data4);

		return array;
	}
}
