/*
 * Keeps an SMS registration state (a flag, a code and a phone number) in memory and in a small
 * key=value text file under the app's data directory. The constructor reads the file once, isExist
 * reads it again and refreshes the fields, and saveRegisterData overwrites the fields and the file
 * together.
 */
package com.soldalio.verificationlibrary;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class LocalSmsRegisterManager {
	private Context mContext = null;    
    private final String TAG = this.getClass().getSimpleName();

    private String mFilePathName;
    
    private boolean mIsRegistered = false;
    private String mSmsCode = "";
    private String mPhoneNumber = "";
    
    LocalSmsRegisterManager (Context context) {
        if (context == null) {
        	// With no context the path stays unset and nothing is loaded.
        	return;
        }
        
        mContext = context;
        
        mFilePathName = mContext.getApplicationInfo().dataDir + "/verification_lib_sms.data";        
        
        loadRegisterData();
    }
    
    public boolean isExist() {
    	return loadRegisterData();
    }
    
    public boolean isRegistered() {
    	return mIsRegistered;
    }
    
    public String getSmsCode() {
    	return mSmsCode;
    }
    
    public String getPhoneNumber() {
    	return mPhoneNumber;
    }
    
    /**
     * Returns false only when the file cannot be opened; a read error stops reading and still
     * returns true. Keys absent from the file leave the fields at their previous values.
     */
    private boolean loadRegisterData() {
    	boolean exists = true;
    	
        BufferedReader in;  
   
        try  
        {  
            in = new BufferedReader(new FileReader(mFilePathName));  
        }  
        catch(FileNotFoundException e) {
            return false;  
        }  
           
        String str;  
        while (true) {
            try {
				str = in.readLine();
			} catch (IOException e) {
				exists = true;
				break;
			}  
            if (str == null) {
            	break;
            }
            
            String trimmed = str.trim();
            // Lines whose trimmed text starts with # are skipped.
            if (trimmed.startsWith("#")) {
            	continue;
            }
            
            StringTokenizer tokens = new StringTokenizer(trimmed, "=");
            // StringTokenizer ignores empty tokens, so "code=" gives one token and is skipped,
            // "code = 42" gives "code" and "42" after trimming, and "a=b=c" gives three tokens and
            // is skipped.
            if (tokens.countTokens() != 2) {
            	continue;
            }  
            
            String name = tokens.nextToken().trim();
            String value = tokens.nextToken().trim();
            
            if (name.compareToIgnoreCase("code") == 0) {
            	mSmsCode = value;
            }
            else if (name.compareToIgnoreCase("result") == 0) {
            	mIsRegistered = ((value.compareToIgnoreCase("yes") == 0) ? true : false);
            }
            else if (name.compareTo("phone") == 0) {
            	mPhoneNumber = value;
            }
        }  
        try {
			in.close();
		} catch (IOException e) {
		}
           
        return exists;      	
    }
    
    public void saveRegisterData(boolean result, String number, String code) throws IOException {
    	mIsRegistered = result;
    	
    	// A failed registration clears the code and number whatever the caller passed.
    	if (mIsRegistered) {
    		mSmsCode = code;
    		mPhoneNumber = number;
    	}
    	else {
    		mSmsCode = "";
    		mPhoneNumber = "";
    	}
    	
    	File file = new File(mFilePathName);  
    	if (!file.getParentFile().exists()) {
    		file.getParentFile().mkdirs();
        }
    	
        if (!file.exists()) {  
            file.createNewFile();  
        }  
           
        // Opening the stream truncates the file, so the whole state is rewritten each time. The
        // fields are already updated before this point, so they keep the new values even if
        // writing throws.
        FileOutputStream out = new FileOutputStream(file);  
        Log.d(TAG, "Path " + file.getAbsolutePath());  
           
        try {
        	String data = "";
			// Writes the three keys in the form loadRegisterData reads back.
			data = "result=" +  ((mIsRegistered == true) ? "yes" : "no") + "\n";  
			data += "code=" + mSmsCode + "\n";
			data += "phone=" + mPhoneNumber + "\n";
			   
            out.write(data.getBytes());  
        } finally {
            out.close();
        }
    }
}
