package com.veldaren.rocketl.windowalert;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.veldaren.rocketl.LauncherApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that binds to WindowAlertService, keeps the shown alerts keyed by id and receives the
 * service's drag callbacks.
 */
public class WindowAlertManager implements WindowAlertService.OnWindowAlertDragListener{

    private static WindowAlertManager instance = null;
    private SharedPreferences sharedPreferences;
    private WindowAlertService windowAlertService;
    private ServiceConnection connectionCallback;
    private List<ServiceConnection> pendingCallbacks = new ArrayList<>();
    private HashMap<String,WindowAlert> windowAlertMap = new HashMap<>();
    private boolean isRunning = false;

    private WindowAlertManager(){
        this.sharedPreferences = LauncherApp.application.getSharedPreferences("com.xdev.messenger.plus.prefs",Context.MODE_PRIVATE);
    }

    /**
     * Created on first call; every later call returns the same instance.
     */
    public static WindowAlertManager getInstance(){
        if(instance==null){
            instance = new WindowAlertManager();
        }
        return instance;
    }



    /**
     * Only a WindowAlertBinder is accepted. The manager registers as drag listener before the
     * callers' callbacks run, so they can call addAlert() right away. Every caller that asked
     * while the binding was under way gets the connection once.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            if(iBinder instanceof WindowAlertService.WindowAlertBinder){
                isRunning = true;
                windowAlertService = ((WindowAlertService.WindowAlertBinder)iBinder).getService();
                windowAlertService.setOnWindowAlertDragListener(WindowAlertManager.this);
                List<ServiceConnection> callbacks = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
                for (ServiceConnection callback : callbacks) {
                    callback.onServiceConnected(componentName, iBinder);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            isRunning = false;
            windowAlertService = null;
            if (connectionCallback != null) {
                connectionCallback.onServiceDisconnected(componentName);
            }
        }
    };



    /**
     * If the service is already running and bound, the callback is called at once with a null
     * name and binder, and it is not stored. Callers must tolerate both nulls.
     */
    public void startWindowAlertService(ServiceConnection serviceConnection){

        if(isRunning() && windowAlertService != null){
            serviceConnection.onServiceConnected(null,null);
            return;
        }

        this.connectionCallback = serviceConnection;
        pendingCallbacks.add(serviceConnection);

        Intent service = new Intent(LauncherApp.application, WindowAlertService.class);
        LauncherApp.application.bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Started as well as bound, so the service keeps running independently of the binding.
        LauncherApp.application.startService(service);

    }


    public boolean hasPermissions(){
        // Below M the overlay permission is granted at install, so this is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(LauncherApp.application);
    }

    private boolean permissionRequested;

    public void requestPermission(Activity activity){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//overlay permission has to be requested from M on
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            // Request code 235 must match the case in onActivityResult().
            activity.startActivityForResult(myIntent,235);
        }
    }


    /**
     * The activity has to forward its result here. Only request 235 is handled, and the service is
     * started only if the permission is now granted.
     */
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        switch (reqCode) {
            case 235:
                if(hasPermissions()){
                    setPermissionRequested(false);
                    startWindowAlertService(new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {

                        }
                        @Override
                        public void onServiceDisconnected(ComponentName name) {

                        }
                    });
                }
                break;

        }
    }



    /**
     * Asks the system whether the service class is running. This can differ from the isRunning
     * field, which tracks the binding; addAlert() checks the field.
     */
    public boolean isRunning(){
        ActivityManager manager = (ActivityManager)LauncherApp.application.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (WindowAlertService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }


    public boolean isOptionalAlertsEnabled(){
        // Defaults to enabled when the user never set the preference.
        return sharedPreferences.getBoolean("pref_email_window_overlay", true);
    }

    /**
     * Without the overlay permission, onError gets a SecurityException. Otherwise onReady runs at
     * once if the service is running and bound, else after it connects. A null transaction is
     * allowed.
     */
    public void beginTransaction(final WindowAlertTransaction alertTransaction) {

        if(!hasPermissions()){
            if(alertTransaction!=null)alertTransaction.onError(new SecurityException("Missing Permission to Draw over other apps"));
            return;
        }

        if(isRunning() && windowAlertService!= null){
            if(alertTransaction!=null)alertTransaction.onReady();
        }else{
            startWindowAlertService(new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    if(alertTransaction!=null)alertTransaction.onReady();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            });
        }

    }

    /**
     * Needs a bound service. A second alert with an id already shown is ignored. A duration above
     * 0 (milliseconds) removes the alert when a Timer fires, on the main thread like every other
     * change of the map; 0 or less keeps it until it is removed or dismissed.
     */
    public void addAlert(final WindowAlert windowAlert){

        if(!isRunning || windowAlertService ==null)return;  //we require the Service is Running, use beginTransaction and call addAlert() once it is ready
        if(windowAlert.isOptional() && !isOptionalAlertsEnabled())return;   //optional Window Alerts can be disabled by the user, default is enabled.
        if(windowAlertMap.containsKey(windowAlert.id))return;   //if the Alert is already present then do nothing!

        windowAlertMap.put(windowAlert.id,windowAlert);

        windowAlertService.addOverlay(windowAlert);

        if(windowAlert.duration>0){
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The user or removeAlert() may have removed it already, so it is only
                            // removed from a still bound service when still tracked.
                            if(windowAlertMap.containsKey(windowAlert.id)) {
                                WindowAlert removeAlert = windowAlertMap.remove(windowAlert.id);
                                if(windowAlertService != null) windowAlertService.removeAlert(removeAlert);
                            }
                        }
                    });
                }
            },windowAlert.duration);
        }

    }


    public WindowAlert getAlert(String alertId){
        return windowAlertMap.get(alertId);
    }

    /**
     * Returns true whenever the id was tracked, even when the service is not running to remove the
     * window.
     */
    public boolean removeAlert(String alertId){
        WindowAlert windowAlert = windowAlertMap.remove(alertId);
        if(windowAlert!=null){
            if(windowAlertService !=null && this.isRunning()){
                windowAlertService.removeAlert(windowAlert);
            }
            return true;
        }
        return false;
    }




    /**
     * The service has already removed the window, so only the tracking entry is dropped.
     */
    public void onAlertDismissed(WindowAlert alert) {
        windowAlertMap.remove(alert.getId());
    }


    /**
     * Forwarded to the alert's view only when the view itself implements the listener.
     */
    public void onAlertSticked(WindowAlert alert,int gravity){
        if(alert.getView() instanceof WindowAlertService.OnWindowAlertDragListener){
            ((WindowAlertService.OnWindowAlertDragListener)alert.getView()).onAlertSticked(alert,gravity);
        }
    }



    public interface WindowAlertTransaction{
        void onReady();
        void onError(Throwable throwable);
    }




    /**
     * A flag only; nothing here reads it except the getter. It is cleared once the permission is
     * granted.
     */
    public void setPermissionRequested(boolean permissionRequested) {
        this.permissionRequested = permissionRequested;
    }

    public boolean isPermissionRequested() {
        return permissionRequested;
    }
}
