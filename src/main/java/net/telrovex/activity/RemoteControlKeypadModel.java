/*
 * Connects the buttons of the remote-control screen to actions. `init` runs `setLayout`, which
 * finds each button through `activity.findViewById` using the id that `MyResources.getId` resolves
 * from a resource name, then attaches a click listener. Most listeners give a short vibration of
 * `RemoteControlActivityModel.VIBRATION` and then pass a fixed negative-number string to
 * `activityModel.sendKey`. Two toggle buttons swap the numeric and arrows pads, and a third pair
 * of views opens or closes the power-actions panel through `showHidePowerActions`. Because every
 * lookup goes through the activity's current view hierarchy, `init` must run after the activity
 * has set its content view.
 */
package net.telrovex.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import net.fenletix.various.MyResources;
import net.telrovex.utils.Utils;

/**
 * Holds no key state of its own; it only binds views of the given activity to calls on the given
 * model.
 */
public final class RemoteControlKeypadModel {
    /**
     * Searched for every view, and also passed as the context to `MyResources.getId` and
     * `Utils.vibrate`.
     */
    private RemoteControlActivity activity;
    /**
     * Receives every key code string produced by the listeners in `setLayout`.
     */
    private RemoteControlActivityModel activityModel;
    private final String className = getClass().getName();

    /**
     * Only stores the two references; no views are touched until `init` is called.
     */
    public RemoteControlKeypadModel(RemoteControlActivity activity, RemoteControlActivityModel activityModel){
        this.activity = activity;
        this.activityModel = activityModel;
    }

    /**
     * Calling this again attaches fresh listeners, which replace the earlier ones because a view
     * holds a single click listener.
     */
    public void init(){
        setLayout();
    }

     /**
      * Every view looked up here without a null check must exist in the current layout, since its
      * result is dereferenced at once. The only null-checked views are `playPause`, `play` and
      * `pause`.
      */
     private void setLayout() {
         // The two containers and two toggle buttons are declared `final` so the anonymous
         // listeners below can capture them.
         final ViewGroup numericPadContainer = (ViewGroup) activity.findViewById(MyResources.getId("numericPadContainer", activity));
         final ViewGroup arrowsPadContainer = (ViewGroup) activity.findViewById(MyResources.getId("arrowsPadContainer", activity));
         final ImageButton numericPad = ((ImageButton) activity.findViewById(MyResources.getId("numericPad", activity)));
         final ImageButton arrowsPad = ((ImageButton) activity.findViewById(MyResources.getId("arrowsPad", activity)));
         // Shows the numeric pad and hides the arrows pad, then hides this button and shows
         // `arrowsPad`, so the visible toggle always points to the other pad. `INVISIBLE` keeps
         // each view's layout space, so the screen does not reflow on a swap.
         numericPad.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 arrowsPadContainer.setVisibility(View.INVISIBLE);
                 numericPadContainer.setVisibility(View.VISIBLE);
                 numericPad.setVisibility(View.INVISIBLE);
                 arrowsPad.setVisibility(View.VISIBLE);
             }
         });
         // Mirror of the numeric-pad toggle: shows the arrows pad and leaves only `numericPad`
         // visible as the way back.
         arrowsPad.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 numericPadContainer.setVisibility(View.INVISIBLE);
                 arrowsPadContainer.setVisibility(View.VISIBLE);
                 arrowsPad.setVisibility(View.INVISIBLE);
                 numericPad.setVisibility(View.VISIBLE);
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("volumeUp", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // Every key listener below follows this pattern: it vibrates first, then sends a
                 // fixed code string. Here the string is `"-25"`, passed as text and not parsed in
                 // this class.
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-25");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("powerStandby", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 // Power codes form one run, `"-20"` to `"-24"`, spread over standby, shutdown,
                 // hibernate, restart and screen lock.
                 activityModel.sendKey("-20");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("powerMore", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // Unlike the key buttons, this neither vibrates nor sends anything; it only opens
                 // or closes the power panel and discards the returned previous state.
                 showHidePowerActions();
             }
         });

         // Gives the panel itself a listener, so a tap on the open panel outside its child buttons
         // closes it. Buttons with their own listeners take their clicks first.
         activity.findViewById(MyResources.getId("powerActionsContainer", activity)).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 showHidePowerActions();
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("powerShutdown", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 // Sent only from the panel's own button, so reaching this code normally requires
                 // the panel to have been opened through `powerMore`.
                 activityModel.sendKey("-21");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("powerHibernate", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-22");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("powerRestart", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-23");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("screenLock", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 // `"-24"` ends the power run; the volume buttons continue with `"-25"` to
                 // `"-27"`.
                 activityModel.sendKey("-24");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("volumeDown", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 // Volume down sends `"-26"`, one past volume up's `"-25"`, with mute at `"-27"`.
                 activityModel.sendKey("-26");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("volumeMute", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-27");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("key0", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 // Digit keys follow the rule code = `"-3"` followed by the digit. For example,
                 // `key0` sends `"-30"` and `key7` sends `"-37"`, up to `key9` with `"-39"`.
                 activityModel.sendKey("-30");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("key1", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-31");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("key2", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-32");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("key3", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-33");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("key4", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-34");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("key5", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-35");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("key6", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-36");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("key7", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-37");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("key8", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-38");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("key9", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-39");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("keyReturn", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 // The return key stands apart from the digits, with `"-10"`.
                 activityModel.sendKey("-10");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("channelUp", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 // Channel, page, exit and the direction keys share the `"-40"` to `"-48"` run,
                 // ending with `ok` at `"-48"`.
                 activityModel.sendKey("-40");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("channelDown", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-41");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("previousPage", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-42");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("exit", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-43");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("up", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 // Direction codes run up `"-44"`, down `"-45"`, left `"-46"`, right `"-47"`.
                 activityModel.sendKey("-44");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("down", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-45");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("left", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-46");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("right", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-47");
             }
         });

         // Looked up as a plain `View` with no `ImageButton` cast, so the layout may use any
         // clickable view type for `ok`.
         activity.findViewById(MyResources.getId("ok", activity)).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-48");
             }
         });

         // Any of the play/pause controls may be missing from a layout. A missing one simply gets
         // no listener, and the other buttons are still wired.
         ImageButton playPauseButton = (ImageButton)activity.findViewById(MyResources.getId("playPause", activity));
         if(playPauseButton != null){
             playPauseButton.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                     // Combined play/pause sends `"-53"`, while the separate play and pause
                     // buttons send `"-54"` and `"-55"`.
                     activityModel.sendKey("-53");
                 }
             });
         }

         // The same null guard applies, so a layout can offer separate play and pause buttons, a
         // combined one, or both.
         ImageButton playButton = (ImageButton)activity.findViewById(MyResources.getId("play", activity));
         if(playButton != null){
             playButton.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                     activityModel.sendKey("-54");
                 }
             });
         }

         ImageButton pauseButton = (ImageButton)activity.findViewById(MyResources.getId("pause", activity));
         if(pauseButton != null){
             pauseButton.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                     activityModel.sendKey("-55");
                 }
             });
         }


         ((ImageButton)activity.findViewById(MyResources.getId("stop", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // `stop` has no null guard, unlike the three play/pause controls, so it must be
                 // present in every layout that uses this class.
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 activityModel.sendKey("-56");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("info", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 // `info` sends `"-57"`, the highest code bound in this class.
                 activityModel.sendKey("-57");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("previousTrack", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 // The track buttons use `"-52"` for previous and `"-51"` for next, so the lower
                 // number goes to next.
                 activityModel.sendKey("-52");
             }
         });

         ((ImageButton)activity.findViewById(MyResources.getId("nextTrack", activity))).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                 // Last listener bound; `setLayout` attaches nothing after the track buttons.
                 activityModel.sendKey("-51");
             }
         });
     }

    /**
     * Flips the panel between `VISIBLE` and `GONE` and returns the visibility it had before the
     * flip. For example, an open panel becomes `GONE` and the method returns `true`. A panel that
     * is `INVISIBLE` counts as closed, so it becomes `VISIBLE` and the method returns `false`.
     * `GONE` frees the panel's layout space, unlike the pad toggles.
     */
    boolean showHidePowerActions(){
        View powerActionsContainer = activity.findViewById(MyResources.getId("powerActionsContainer", activity));
        // Only `VISIBLE` counts as shown; both `INVISIBLE` and `GONE` take the else branch below.
        boolean visible = powerActionsContainer.getVisibility() == View.VISIBLE;
        if(visible) {
            powerActionsContainer.setVisibility(View.GONE);
        } else {
            powerActionsContainer.setVisibility(View.VISIBLE);
        }
        // Returning the old state lets a caller tell whether this call closed the panel (`true`)
        // or opened it (`false`).
        return visible;
    }

    /**
     * True only when both the power panel and `remoteControlsContainer` are `VISIBLE`. For
     * example, if the panel is `VISIBLE` but the controls container is `GONE`, it returns `false`.
     * Parents above these two views are not checked.
     */
    boolean isPowerActionsVisible(){
        View powerActionsContainer = activity.findViewById(MyResources.getId("powerActionsContainer", activity));
        // Looked up by name on each call rather than cached, so it always reads the current
        // hierarchy; a missing view would fail on the next line.
        View remoteControlsContainer = activity.findViewById(MyResources.getId("remoteControlsContainer", activity));
        return (powerActionsContainer.getVisibility() == View.VISIBLE) &&
                (remoteControlsContainer.getVisibility() == View.VISIBLE);
    }
}
