/*
 * Holds one process-wide set of references so activities and models can find each other: up to
 * three activity/model pairs plus an untyped play-service object. Each slot keeps whatever was
 * last set, or null until then, and each getter just returns that value. MyActivity and MyModel
 * read the first pair through the singleton to reach the current view hierarchy and model.
 */
package net.fenletix.activity;

import android.app.Activity;

import net.fenletix.utils.MyLog;

public final class ActivityBroker {
	

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private final static ActivityBroker instance = new ActivityBroker();

    public static ActivityBroker getInstance() {
        return instance;
    }

    private MyModel activityModel;
    private Activity activity;
    private MyModel activityModelSecond;
    private Activity activitySecond;
    private MyModel activityModelThird;
    private Activity activityThird;
    private Object playService;

    private ActivityBroker() {
    }
    
    public void setActivity(Activity activity) {
	this.activity = activity;
	// The activity must not be null, and its application info must carry a label resource id, or
	// getString fails before MyLog gets the app name.
	MyLog.setAppName(activity.getString(activity.getApplicationInfo().labelRes));
	}

    public void setActivityModel(MyModel activityModel) {
        this.activityModel = activityModel;
    }

    public Activity getActivity() {
        return activity;
    }

    public MyModel getActivityModel() {
        return activityModel;
    }

    public void setPlayService(Object playService) {
        this.playService = playService;
    }

    public Object getPlayService() {
        return playService;
    }

    public Activity getActivitySecond() {
        return activitySecond;
    }

    public void setActivitySecond(Activity activitySecond) {
        this.activitySecond = activitySecond;
    }

    public MyModel getActivityModelSecond() {
        return activityModelSecond;
    }

    public void setActivityModelSecond(MyModel activityModelSecond) {
        this.activityModelSecond = activityModelSecond;
    }

    public Activity getActivityThird() {
        return activityThird;
    }

    public void setActivityThird(Activity activityThird) {
        this.activityThird = activityThird;
    }

    public MyModel getActivityModelThird() {
        return activityModelThird;
    }

    public void setActivityModelThird(MyModel activityModelThird) {
        this.activityModelThird = activityModelThird;
    }


    

}
