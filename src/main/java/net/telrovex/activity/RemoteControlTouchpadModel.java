/*
 * Connects the remote-control screen's text box, touchpad and mouse buttons to the activity model,
 * turning key presses, touches and drags into text, key and mouse commands. Mouse commands are
 * string codes passed to sendMouse together with x/y amounts. Two flags are shared across the
 * listeners. isMovingCursor, set by the touchpad, makes the click buttons ignore touches during a
 * drag. isHoldingLeftButton, toggled by a long press, turns the next tap into a release.
 * openKeyboard shows the soft keyboard and installs a layout listener that infers whether the
 * keyboard is shown or hidden from the change in the layout's bottom edge. keyboardVisible and
 * keyboardNotVisible swap the keyboard button for the text field and back. init() looks up views
 * by id, so it must run after the activity's layout is set.
 */
package net.telrovex.activity;

import android.app.KeyguardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Date;

import net.fenletix.various.MyResources;
import net.telrovex.setting.Preference;
import net.telrovex.setting.PreferenceManager;
import net.telrovex.utils.Utils;
import net.telrovex.utils.ViewUtils;

final public class RemoteControlTouchpadModel
{
    private final String className = this.getClass().getName();

    private RemoteControlActivity activity;
    private RemoteControlActivityModel activityModel;

    /**
     * A touch whose up point is within this many pixels of its down point on both axes counts as a
     * tap.
     */
    private final int MOUSE_CLICK_TOLERANCE = 10;
    /**
     * Example: a 10 px finger move is sent as 13 units.
     */
    private final float MOUSE_MOVE_ADJ = 1.3f;
    /**
     * Minimum milliseconds between sent touchpad samples; faster moves are merged into the next
     * send.
     */
    private final int MOUSE_SEND_INTERVAL = 25;
    /**
     * True between the "-14" and "-13" commands; while it is set, a tap releases the button
     * instead of clicking.
     */
    private boolean isHoldingLeftButton = false;
    /**
     * Set by touchpad down and move events and cleared on up; the left and right buttons skip
     * their clicks while it is true.
     */
    private boolean isMovingCursor;

    /**
     * Kept so openKeyboard can remove the previous listener before adding a new one; otherwise
     * each call would add one more.
     */
    private View.OnLayoutChangeListener remoteInputMainLayoutOnLayoutChangeListener;

    public RemoteControlTouchpadModel(RemoteControlActivity activity, RemoteControlActivityModel activityModel)
    {
        this.activity = activity;
        this.activityModel = activityModel;
    }

    public void init()
    {
        setLayout();
    }

    private void setLayout()
    {
        Preference preference = PreferenceManager.getInstance().get();

        // input text
        setEditText();

        // mouse pad
        setMousePad();

        // The keyboard opens at start only if the preferences ask for the keyboard and not for the
        // remote view.
        if (preference.isShowKeyboardRC() && !preference.isShowRemoteRC())
            openKeyboard();
        else
            keyboardNotVisible();

        View keyboard = activity.findViewById(MyResources.getId("keyboard", this.activity));
        keyboard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openKeyboard();
            }
        });
    }

    private void setEditText()
    {
        AppCompatEditText rcInputText = activity.findViewById(MyResources.getId("rcInputText", this.activity));
        rcInputText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // With no online device, any key opens device selection and is consumed.
                if (activityModel.getDevice() == null || !activityModel.getDevice().isOnline())
                {
                    activityModel.showSelectDevice();
                    return true;
                }

                // Acts only on key-up, so a press is not handled again for its down event.
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    String inputText = rcInputText.getText().toString();

                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    {
                        activityModel.sendText(inputText, true);      // send enter, clear
                        rcInputText.setText("");
                    }
                    else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL)
                    {
                        // Delete sends key "-11" whatever the box holds, and the box text is left
                        // unchanged.
                        activityModel.sendKey("-11");
                    }
                }
                // Consumes every key event, including keys not handled above.
                return true;
            }
        });

        ImageButton textSendBtn = activity.findViewById(MyResources.getId("textSend", this.activity));
        textSendBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (activityModel.getDevice() == null || !activityModel.getDevice().isOnline())
                {
                    activityModel.showSelectDevice();
                    return;
                }

                String inputText = rcInputText.getText().toString();
                // The button sends with false, while Enter sends with true; both then clear the
                // box.
                activityModel.sendText(inputText, false);
                rcInputText.setText("");
            }
        });
    }

    private void setMousePad()
    {
        View mousePad = activity.findViewById(MyResources.getId("mousePad", this.activity));
        mousePad.setOnTouchListener(new View.OnTouchListener()
        {
            // -1 marks that no sample has been recorded since the last down event.
            private int prevX = -1;    // Touch X
            private int prevY = -1;    // Touch Y
            private int startX = -1;   // Start Touch X  - tolerance
            private int startY = -1;   // Start Touch Y  - tolerance
            private boolean isTwo = false;
            // Starts one second in the past so the first move passes the interval check.
            private long refreshTime = new Date().getTime() - 1000;     // time of the previous event received

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int x = (int) event.getX();
                int y = (int) event.getY();
                long newRefreshTime = new Date().getTime();
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // Clearing prev means the first move after a down only records a point,
                        // rather than sending a delta from the previous gesture.
                        prevX = -1;
                        prevY = -1;
                        startX = x;
                        startY = y;
                        isTwo = false;
                        isMovingCursor = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        isMovingCursor = true;
                        // Recomputed on each move; the value left by the last move decides between
                        // left and right click on up.
                        isTwo = event.getPointerCount() == 2;

                        // Example: a move 10 ms after the last recorded sample is skipped and prev
                        // is kept, so its distance is sent with the next qualifying move.
                        if ((prevX != -1) && (prevY != -1) && (newRefreshTime - refreshTime > MOUSE_SEND_INTERVAL))
                        {
                            if (!isTwo)
                            {
                                // moving mouse
                                float diffx = x - prevX;
                                float diffy = y - prevY;

                                // Example: prev (100, 200) and now (110, 195) give (10, -5), sent
                                // as (13, -6) because the cast truncates -6.5.
                                if ((diffx != 0) || (diffy != 0))
                                    activityModel.sendMouse("-1", (int) (diffx * MOUSE_MOVE_ADJ), (int) (diffy * MOUSE_MOVE_ADJ));
                            }
                            else if (isTwo)
                            {
                                // scroll & slide
                                int diffx = Math.abs(x - prevX);
                                int diffy = Math.abs(y - prevY);

                                // The larger axis decides: a vertical step scrolls by |dy| and a
                                // horizontal one slides by |dx|. Equal steps send nothing.
                                if (diffx < diffy)    // scroll
                                {
                                    int diffYScroll = y - prevY;

                                    if (diffYScroll < 0)    // scroll down
                                        activityModel.sendMouse("-5", 0, diffy);
                                    else    // scroll up
                                        activityModel.sendMouse("-4", 0, diffy);
                                }
                                else if (diffy < diffx)    //slide
                                {
                                    int diffxScroll = x - prevX;
                                    if (diffxScroll < 0)    // slide left
                                        activityModel.sendMouse("-6", diffx, 0);
                                    else    // slide right
                                        activityModel.sendMouse("-7", diffx, 0);
                                }
                            }
                        }
                        // after each movement, set prevX and prevY
                        if ((newRefreshTime - refreshTime) > MOUSE_SEND_INTERVAL)
                        {
                            // prev only moves forward on the same 25 ms schedule as sends, so each
                            // delta is measured from the last recorded sample.
                            prevX = x;
                            prevY = y;
                            refreshTime = newRefreshTime;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The tap test measures from the down point, not from prev. Example: down
                        // (50, 50) and up (58, 45) differ by (8, 5), so it is a tap.
                        int diffX = Math.abs(x - startX);
                        int diffY = Math.abs(y - startY);

                        if ((diffX < MOUSE_CLICK_TOLERANCE) && (diffY < MOUSE_CLICK_TOLERANCE))
                        {
                            // left click  or two fingers click, right click
                            Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                            if (!isTwo)
                            {
                                // While the button is held, a tap on the pad releases it instead
                                // of clicking.
                                if (!isHoldingLeftButton)
                                    activityModel.sendMouse("-2", 0, 0);
                                else
                                    unPressLeftClick();
                            }
                            else if (isTwo)
                                activityModel.sendMouse("-3", 0, 0);
                        }
                        // Cleared on every up, so the side buttons respond again.
                        isMovingCursor = false;
                        break;
                }
                return true;
            }
        });

        View mouseLeftClick = activity.findViewById(MyResources.getId("mouseLeftClick", this.activity));
        mouseLeftClick.setOnTouchListener(new View.OnTouchListener()
        {
            // Set on down and checked on up, so a short touch sends one click.
            private boolean isNotLongClick = false;

            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // Returning false still lets the view's own click and long-click handling run.
                if (isMovingCursor)
                    return false;           // moving mouse, is not a click

                // After a long press starts a hold, the up that follows returns here, so no extra
                // "-2" is sent; release comes from onClick or another long press.
                if (isHoldingLeftButton)
                {
                    isNotLongClick = false;
                    return false;
                }

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        isNotLongClick = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isNotLongClick)
                        {
                            ViewUtils.viewClickedAlpha(view, activity);
                            Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                            activityModel.sendMouse("-2", 0, 0);    // click
                            isNotLongClick = false;
                        }
                        break;
                }
                return false;               // false otherwise onLongClick is not called
            }
        });
        // A long press toggles the hold: the first sends "-14", the next sends "-13".
        mouseLeftClick.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if (!isHoldingLeftButton)
                    pressLeftClick();
                else
                    unPressLeftClick();
                return true;
            }
        });
        // A short tap while holding releases; when not holding, the touch listener has already
        // sent the click.
        mouseLeftClick.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isHoldingLeftButton)
                    unPressLeftClick();     // un press left click...click again
            }
        });

        View mouseRightClick = activity.findViewById(MyResources.getId("mouseRightClick", this.activity));
        mouseRightClick.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Right click fires on up only, and not during a touchpad drag; returning true
                // stops this view's own click handling.
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    if (!isMovingCursor)
                    {
                        ViewUtils.viewClickedAlpha(v, activity);
                        Utils.vibrate(RemoteControlActivityModel.VIBRATION, activity);
                        activityModel.sendMouse("-3", 0, 0);       // right click
                    }
                }
                return true;
            }
        });
    }

    private void pressLeftClick()
    {
        View mouseLeftClick = activity.findViewById(MyResources.getId("mouseLeftClick", this.activity));
        // The dimmed alpha shows that the button is held; unPressLeftClick restores it to 1.
        mouseLeftClick.setAlpha(.54f);
        isHoldingLeftButton = true;
        activityModel.sendMouse("-14", 0, 0);
    }

    private void unPressLeftClick()
    {
        View mouseLeftClick = activity.findViewById(MyResources.getId("mouseLeftClick", this.activity));
        activityModel.sendMouse("-13", 0, 0);
        mouseLeftClick.setAlpha(1f);
        isHoldingLeftButton = false;
    }

    /**
     * Focuses the text box, shows the soft keyboard and switches the views at once, then starts
     * watching layout changes for later show and hide.
     */
    void openKeyboard()
    {
        if (activity == null)
            return;

        // Removes the listener from an earlier call so that two are never attached.
        if (remoteInputMainLayoutOnLayoutChangeListener != null)
        {
            View view = activity.findViewById(MyResources.getId("remoteInputMainLayout", this.activity));
            view.removeOnLayoutChangeListener(remoteInputMainLayoutOnLayoutChangeListener);
        }

        AppCompatEditText rcInputText = activity.findViewById(MyResources.getId("rcInputText", this.activity));
        rcInputText.requestFocus();

        Utils.showKeyboard(activity);

        keyboardVisible();

        // The new thread posts the registration back to the UI thread, so the listener is added in
        // a later UI task, after this call has switched the views.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        View remoteInputMainLayout = activity.findViewById(MyResources.getId("remoteInputMainLayout", activity));
                        remoteInputMainLayout.addOnLayoutChangeListener(remoteInputMainLayoutOnLayoutChangeListener = new View.OnLayoutChangeListener()
                        {
                            @Override
                            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                            {
                                View remoteControls = activity.findViewById(MyResources.getId("remoteControls", activity));

                                // Layout changes are ignored unless the remote controls are
                                // visible.
                                if (remoteControls.getVisibility() != View.VISIBLE)
                                    return;

                                // Example: a bottom going from 1800 to 1100 shrinks by 700, so the
                                // keyboard is taken as visible. A change of 200 px or less is
                                // ignored.
                                if ((oldBottom > bottom) && (oldBottom - bottom > 200))  // keyboard visible
                                    keyboardVisible();
                                else if ((oldBottom < bottom) && (bottom - oldBottom > 200))  // keyboard not visible
                                {
                                    keyboardNotVisible();

                                    // After a hide, waits 1.5 s off the UI thread, then hides the
                                    // keyboard button if the keyguard restricts input.
                                    new Thread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            try
                                            {
                                                Thread.sleep(1500);
                                            }
                                            catch (Throwable ex)
                                            {
                                            }
                                            activity.runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    View keyboard = activity.findViewById(MyResources.getId("keyboard", activity));
                                                    KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                                                    boolean keyguardLocked = keyguardManager.inKeyguardRestrictedInputMode();
                                                    if (keyguardLocked)
                                                        keyboard.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    }).start();
                                }

                            }
                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Also saves the show-keyboard preference as true; keyboardNotVisible does not change it.
     */
    private void keyboardVisible()
    {
        activityModel.setKeyboardVisible(true);
        View keyboard = activity.findViewById(MyResources.getId("keyboard", activity));
        keyboard.setVisibility(View.GONE);
        View textContainer = activity.findViewById(MyResources.getId("textContainer", activity));
        textContainer.setVisibility(View.VISIBLE);
        View rcInputText = activity.findViewById(MyResources.getId("rcInputText", activity));
        rcInputText.requestFocus();
        PreferenceManager.getInstance().get().setShowKeyboardRC(true);
    }

    private void keyboardNotVisible()
    {
        activityModel.setKeyboardVisible(false);
        // The touchpad container is set gone before the other changes and visible again at the
        // end.
        View mousePad = activity.findViewById(MyResources.getId("touchPadContainer", activity));
        mousePad.setVisibility(View.GONE);
        View keyboard = activity.findViewById(MyResources.getId("keyboard", activity));
        keyboard.setVisibility(View.VISIBLE);
        View textContainer = activity.findViewById(MyResources.getId("textContainer", activity));
        textContainer.setVisibility(View.GONE);
        // Records when the keyboard was hidden in the activity model.
        activityModel.setLastHideKeyboardTime();
        mousePad.setVisibility(View.VISIBLE);
    }
}
