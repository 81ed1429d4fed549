/*
 * Holds the employee's ID, name, company and position, plus an optional profile image. The text
 * fields use default serialization. The image field is transient, and writeObject and readObject
 * follow the defaults with a presence flag, then width, height and the ARGB pixel array.
 * readObject must read in exactly the order that writeObject writes.
 */
package com.belrevio.android.mobile_ta;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The logged-in employee, saved by UserManager through Java serialization. A Bitmap is not
 * serializable, so the profile image is written as its size and pixels.
 */
public class User implements Serializable {
	/**
	 * A fixed value, so saved users still read back after changes that keep the fields compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String employeeID;
	private String employeeName;
	private String companyName;
	private String position;
	private transient Bitmap profileImage;

	public User(String employeeID, String employeeName, String companyName, String position) {
		this.employeeID = employeeID;
		this.employeeName = employeeName;
		this.companyName = companyName;
		this.position = position;
	}

	public String getEmployeeID() {
		return employeeID;
	}
	public String getEmployeeName() {
		return employeeName;
	}
	public String getCompanyName() {
		return companyName;
	}
	public String getPosition() {
		return position;
	}

	public Bitmap getProfileImage() {
		return profileImage;
	}
	public void setProfileImage(Bitmap profileImage) {
		this.profileImage = profileImage;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// The flag tells readObject whether image data follows; a null image writes only false.
		out.writeBoolean(profileImage != null);
		if (profileImage != null) {
			int width = profileImage.getWidth();
			int height = profileImage.getHeight();
			// getPixels with stride width packs the rows end to end; for example, a 96x96 image
			// gives 9216 ints.
			int[] pixels = new int[width * height];
			profileImage.getPixels(pixels, 0, width, 0, 0, width, height);
			out.writeInt(width);
			out.writeInt(height);
			out.writeObject(pixels);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (in.readBoolean()) {
			int width = in.readInt();
			int height = in.readInt();
			int[] pixels = (int[]) in.readObject();
			// The rebuilt bitmap is always ARGB_8888, whatever config the saved one had.
			profileImage = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		}
	}
}
