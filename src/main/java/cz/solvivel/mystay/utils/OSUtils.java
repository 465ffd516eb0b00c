package cz.solvivel.mystay.utils;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Arrays;

public class OSUtils {
	
	/**
	 *
	 * @return true, if device operational system is lower than 3.0 (with ActionBar: API level <11)
	 */
	public static boolean is2x() {
		return android.os.Build.VERSION.SDK_INT < 11;
	}

	/**
	 *
	 * @return true, if device operational system is higher or equal 3.0 (with ActionBar: API level 11+)
	 */
	public static boolean is30() {
		return android.os.Build.VERSION.SDK_INT >= 11;
	}


	/** 
	 * 
	 * @return true, if device operational system is higher or equal 4.0 (with ActionBar: API level 14+)
	 */
	public static boolean is40() {
		return android.os.Build.VERSION.SDK_INT >= 14;
	}

    /**
     * Gets the max memory of the Java Virtual Machine.
     * @return max memory (Kb)
     */
    public static int maxMemory(){
        // Integer division truncates, e.g. 100000000 bytes gives 97656 KB.
        return (int) (Runtime.getRuntime().maxMemory() / 1024);
    }

    /**
     * @return the number of available processors
     */
    public static int cpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Detects, whether the device is powerful
     * @return true - device is powerful (>96 Mb max memory JVM, >1 cpu cores)
     */
    public static boolean isPowerfulDevice(){
        // maxMemory() is in KB, so 98304 KB is 96 MB (96 × 1024); both conditions must hold.
        return (maxMemory() > 98304) && (cpuCores() > 1);
    }

    /**
     * Has device back facing camera
     * @return true, if device has back facing camera
     */
    public static boolean hasBackFacingCamera(){
        boolean exist = false;

        // Any camera error leaves the result false.
        try {
            int cameraCount = Camera.getNumberOfCameras();

            for (int i = 0; i < cameraCount; ++i){
                Camera.CameraInfo caInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, caInfo);

                if (caInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
                    exist = true;
                    break;
                }
            }

        } catch (Exception ex){}

        return exist;
    }

    /**
     * Get index of back facing camera
     * @return index, -1 if doesn't exist
     */
    public static int getBackFacingCamera(){
        int camId = -1;

        // Returns the first back-facing index; any camera error leaves -1.
        try {
            int cameraCount = Camera.getNumberOfCameras();

            for (int i = 0; i < cameraCount; ++i){
                Camera.CameraInfo caInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, caInfo);

                if (caInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
                    camId = i;
                    break;
                }
            }

        } catch (Exception ex){}

        return camId;
    }

    /**
     * Gets the max memory of the android working VM.
     * @return - size of working VM heap (maximum, Kb)
     */
    public static int getVmHeapSize(){
        // Same KB figure as maxMemory(), computed through float and truncated.
        float heapSize = Runtime.getRuntime().maxMemory() / 1024.0F;
        return (int) heapSize;
    }

    /**
     * Gets the unique device id
     * @param context - application context
     * @return unique device id
     */
    public static String getUniqueID(Context context){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getUniqueHashed(Context context){
        String result = null;

        // Any failure, including a null device ID, returns null.
        try {
            String originalId = getUniqueID(context);

            MessageDigest mdigest = MessageDigest.getInstance("SHA-1");
            // SHA-1 yields 20 bytes; only the first 16 are kept, giving 32 hex characters.
            byte[] hashed = Arrays.copyOf(mdigest.digest(originalId.getBytes("US-ASCII")), 16);

            result = byteArrayToHex(hashed);

        } catch (Exception ex){
            ex.printStackTrace();
            result = null;
        }

        return result;
    }

    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for(byte b: a)
            sb.append(String.format("%02x", b&0xff));
        return sb.toString();
    }

    public static boolean isOnline(Context con){
        boolean connected = false;
        try{
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    con.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // Counts as online only when a network exists and is both available and connected; any
            // exception counts as offline.
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()){
                connected = true;
            }
        }catch(Exception ex){
            System.out.println("CheckConnectivity Exception: " + ex.getMessage());
            Log.e("OSUtils", "isOnline", ex);
        }
        return connected;
    }
}
