package com.fennelia.openudid;

import com.unity3d.player.UnityPlayer;

import org.raltalio.OpenUDID_manager;

/**
 * Reads the OpenUDID from Unity's current activity, waiting briefly for the first sync to finish.
 */
public class OpenUDIDPlugin {
    
    private static final long sleepTime=20;
    private static int count=0;
    
    /**
     * Syncs OpenUDID with the current Unity activity if needed and returns the OpenUDID,
     * or null if it could not be obtained.
     */
    public static String getOpenUDID(){
        
        // Stays null if any exception is thrown, including an interrupted sleep, so callers must
        // handle a null result.
        String udid =null;
        
        try{
            if(!OpenUDID_manager.isInitialized())
            {
                OpenUDID_manager.sync(UnityPlayer.currentActivity);
                // Poll for the sync to finish, at most 50 times across all calls.
                while(!OpenUDID_manager.isInitialized()){
                    if(count++>=50)break;
                    // At 20 ms per poll and at most 50 polls, the total wait is about one second.
                    Thread.sleep(sleepTime);
                }
            }
        
            udid = OpenUDID_manager.getOpenUDID();
        
        }catch(Exception ex){}
        
        return udid;
    }
}
