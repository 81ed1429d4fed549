/*
 * Keeps the signed-in User in one process-wide instance and persists it by Java serialization to a
 * private app file. The first getInstance call reads the file; later calls ignore their Context
 * and return the same instance. saveUserSetting fills in a default profile image when the user has
 * none, then writes the whole object. clearUserSetting deletes the file and drops the in-memory
 * user. A missing or unreadable file leaves user null, which hasUser reports as no user.
 */
package com.belrevio.android.mobile_ta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class UserManager {
    private final String SETTING_FILE_NAME = "MobileTAUser.setting";
 
    public  User user;
    
    private UserManager(Context context) {
        loadUserSetting(context);
    }
    
    private static UserManager _instance;
    
    public static UserManager getInstance(Context context) {
    	if(_instance == null) {
    		// Created only on the first call, which is the only time the setting file is read.
    		_instance = new UserManager(context);
    	}
    	
    	return _instance;
    }
    
    public boolean hasUser() {
    	if(user == null) {
    		return false;
    	} else {
    		return true;
    	}
    }
    
    public void clearUserSetting(Context context) {
    	try {
            // The user is dropped only if the delete call did not throw.
            context.deleteFile(SETTING_FILE_NAME);
            user = null;
    	} catch (Exception ex) {
            ex.printStackTrace(); 
        }
    }
    
    private void loadUserSetting(Context context){
    	try {
            FileInputStream inputStream = context.openFileInput(SETTING_FILE_NAME);     
            ObjectInputStream ois = new ObjectInputStream(inputStream);
           
            // The file must hold a User written by saveUserSetting. Any other content throws here
            // and is caught below, leaving user null.
            user = (User) ois.readObject();
            ois.close();
 
        }catch (FileNotFoundException e){
            // no saved user yet
        }catch (Exception ex) {
            ex.printStackTrace(); 
        }
    }
    
    public void saveUserSetting(Context context) {
    	try {
    		// A null user throws here and, like any failure in this method, is only logged.
    		if(user.getProfileImage() == null) {
    			Bitmap defaultImage = BitmapFactory.decodeResource(context.getResources(),
    					R.drawable.default_profile_image);
    			user.setProfileImage(defaultImage);
    		}    		
    		
            // MODE_PRIVATE replaces any previous file and keeps it readable only by this app.
            FileOutputStream fos = context.openFileOutput(SETTING_FILE_NAME,Context.MODE_PRIVATE);
 
            ObjectOutputStream oos = new ObjectOutputStream(fos);
 
            oos.writeObject(user);
            oos.flush();
            oos.close();
        }catch (Exception e) {
            Log.e("Serialization Save Error : ", e.getMessage());
        }
    }

}
