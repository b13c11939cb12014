package net.telrovex.device;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

import net.fenletix.activity.ActivityBroker;
import net.fenletix.file.Serialize;
import net.telrovex.activity.MainActivityModel;
import net.telrovex.maintenance.BackupContainer;
import net.telrovex.utils.Utils;

public final class MyDeviceManager {
    public static final String deviceFilename = "device_container";
    private static final MyDeviceManager instance = new MyDeviceManager();
    private volatile MyDevice myDevice;
    private Context context;
    private final StringBuilder toSynchronize = new StringBuilder();
    private volatile boolean isInit = false;

    private MyDeviceManager() {}

    public static MyDeviceManager getInstance() {
        return instance;
    }

    private void waitInit(){
        while (!isInit)
            try {
                Thread.sleep(10);
            }catch(Throwable exc){
            }
    }
    public void setContext(Context context){
        if(isInit) return;
        synchronized (toSynchronize){
            if(isInit) return;
            this.context = context;
            myDevice = (MyDevice) Serialize.read(deviceFilename,null,context);
            if(myDevice==null) {
                myDevice = new MyDevice();
                myDevice.setId(Utils.getDeviceId());
                myDevice.setKeys(new HashMap<String, Keys>());
                String name = Build.MODEL;
                if (name.length() > 20)
                    name = name.substring(0, 20);
                myDevice.setName(name);
                myDevice.setKeys(new HashMap<String,Keys>());
                save();
            }
            isInit = true;
        }
    }
    public MyDevice get(){
        waitInit();
        return myDevice;
    }
    public void save(){
        if(myDevice!=null)
            Serialize.save(myDevice,deviceFilename,null,context);
    }
    public void restoreBackup(BackupContainer backup){
        synchronized (toSynchronize){
            myDevice = backup.getMyDevice();
            save();
            MainActivityModel mainActivityModel = (MainActivityModel) ActivityBroker.getInstance().getActivityModel();
            if(mainActivityModel!=null && mainActivityModel.getMainDrawerModel()!=null)
                mainActivityModel.getMainDrawerModel().refreshDeviceName();
        }
    }
}
