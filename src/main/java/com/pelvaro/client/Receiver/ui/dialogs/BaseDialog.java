package com.pelvaro.client.Receiver.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.EspressoHelper;

import java.lang.ref.WeakReference;
import java.util.Set;

/**
 * Wrapper class around Android's AlertDialog functionality.
 * 
 * Wraps common usages of the AlertDialog.Builder class so that the dialogues used across the project are
 * built and shown in the same way.
 */

public class BaseDialog {


	private final AlertDialog.Builder builder ;
	
	
	final Context context;
	
	final Resources resources;
	
	private ButtonListener listener;

	private boolean buttonPressed = false;

	private boolean dismissed = false;

	private Dialog dialog;

	private boolean featureEnabled = false;

	public BaseDialog(Context context, LayoutInflater inflater) {


		builder = new AlertDialog.Builder(context);		
		this.context = context;
		resources = context.getResources();
	}

	private synchronized boolean isButtonPressed() {
		return buttonPressed;
	}

	private synchronized boolean isDismissed() {
		return dismissed;
	}
	
	/**
	 * A "sensible-default" listener for back-key presses, will treat it just the same as if the "Negative" 
	 * button is pressed.
	 */
	private boolean onBackKey(DialogInterface dialog, int keyCode, KeyEvent event){
		// Only the key release is handled, so one back press reports one negative click, not two.
		// Returning false lets the dialog process the key as usual.
		if (!isButtonPressed() && !isDismissed() && listener != null && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
			listener.onNegativeClick(dialog, android.content.DialogInterface.BUTTON_NEGATIVE);
		}
		return false;
	}
	
	static interface ItemClickListener {
		void onItemClicked(String item);
	}
	
	/**
	 * Called on button presses: a dialogue shown while the test idling counter was busy made it idle,
	 * so the answer raises it again (as AuthCallbacks does around its dialogue)
	 */
	void reportFeature(){
		boolean active = EspressoHelper.getIdlingResource().isIdleNow();
		if (!featureEnabled && active) {
			EspressoHelper.incrementIdling();
		}
	}
	
	/**
	 * Records whether the test idling counter is idle when the dialogue is shown; a busy counter is
	 * lowered, since the app now waits on the user
	 */
	void checkFeature(){
		featureEnabled = EspressoHelper.getIdlingResource().isIdleNow();
		
		if (!featureEnabled) {
			EspressoHelper.decrementIdling();
		}
	}

	private static void notifyItemSelected(ItemClickListener listener, CharSequence [] items, DialogInterface dlg, int index){
		listener.onItemClicked(items[index].toString());
	}
	
	public void setPositiveButton(int id) {
		builder.setPositiveButton(id, null);
	}

	public void setPositiveButton(String title) {
		
		builder.setPositiveButton(title,null);
	}



	void setItems(Set<String> issuers,ItemClickListener listener) {
		CharSequence [] items = issuers.toArray(new CharSequence[issuers.size()]);
		
		// A checked index of -1 means no item starts selected. The lambda captures the same array,
		// so the index it gets maps onto the Set's iteration order at this moment.
		builder.setSingleChoiceItems(items, -1, (d,i)-> notifyItemSelected(listener,items,d,i));
		
	}

	public void setTitle(int messageResId) {
		builder.setTitle(messageResId);
	}

	void setTitle(String title) {

		builder.setTitle(title);

	}

	void setIcon(int iconId) {
		builder.setIcon(iconId);
	}

	/**
	 * Shows the dialogue without clearing the cancellable flag. It is recommended that client code uses this, and
	 * explicitly calls the the setCancelable(false) method, vs. having the flag reset implicitly here
	 */
	public void show(ButtonListener listener,boolean cancellable) {
		// Both flags are reset before anything else, so a dialog shown again after a button press
		// or dismiss still turns back-key and dismiss events into negative clicks.
		setDismissed(false);
		setButtonPressed(false);
		if(builder == null){
			return;
		}

		// A fresh dialog is created on each show, so builder settings changed after this call only
		// reach the next show, and the previous Dialog reference is dropped.
		dialog = builder.create();

		if(dialog == null){
    		return;
    	}

    	dialog.setCanceledOnTouchOutside(cancellable);
    	// Buttons are rewired in onShow because the builder buttons were given null handlers, and
    	// AlertDialog's default handler would close the dialog before the listener decides.
    	dialog.setOnShowListener(new ButtonShowListener());

    	this.listener = listener;

    	// If the listener is null, supply a default on that pretty much ignores the button and just dismisses the dialogue
    	if(this.listener == null){
    		// The default listener holds only a weak reference to this dialog, so it does not keep
    		// the dialog alive.
    		this.listener = new DismissingButtonListener(new WeakReference<>(this));
    	}

		// Dismissal counts as a negative answer only when the dialog is cancellable; otherwise
		// dismissing it reports nothing to the listener.
		if(cancellable) {
			dialog.setOnDismissListener((e) -> this.onDismissed(e));
		}


    	Window window = dialog.getWindow();

    	WindowManager.LayoutParams attribs =  window.getAttributes();

    	attribs.gravity = Gravity.CENTER;

    	// Switch off the dimming behint the dialog to make the background more
    	// visible.
    	attribs.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    	window.setAttributes(attribs);
        dialog.show();

		// This runs after show(), so the feature state is recorded as it is at show time, and
		// reportFeature compares against it on each button press.
		checkFeature();
    }

	/**
	 * Shows the dialogue with the default listener, which simply dismisses it on any button press
	 */
	public void show(boolean cancellable){
		show(null,cancellable);
	}

   
    
	/**
	 * Dismisses the dialogue if it is showing and the context, which must be an activity, is still shown and
	 * alive; this is to prevent window leaks of dialogues
	 */
	public void dismiss(){
    	// The dialog is only dismissed while its Activity is visible, not finishing and not
    	// destroyed. The dismissed flag is set in every case, so onDismissed and onBackKey stop
    	// reporting negative clicks from then on. This cast assumes the context is an Activity.
    	if(((Activity) context).getWindow().getDecorView().isShown() && ! ((Activity) context).isFinishing() && !((Activity) context).isDestroyed() && dialog != null && dialog.isShowing()){
    		dialog.dismiss();
    	}
    	setDismissed(true);
    	setButtonPressed(false);
    }

	/**
	 * Relegate to dialog for lookup of views in it's view hierarchy
	 */
	public View findViewById(int id) {
		
		
		
		// This works only after show has created the dialog; before that, dialog is null.
		return dialog.findViewById(id);
	}

    
    public Context getContext(){
        return context;
    }

	/**
	 * Returns true if the dialog is currently showing
	 */
    public boolean isShowing() {
		// This needs a prior show call, since dialog is null until then.
		return dialog.isShowing();
	}
    
    public void setButtonEnabled(int which,Boolean enabled){
    	
    	// Same liveness guard as dismiss(): changing buttons on a dialog whose Activity is gone is
    	// skipped, and nothing happens before the dialog is shown.
    	if(((Activity) context).getWindow().getDecorView().isShown() && ! ((Activity) context).isFinishing() && !((Activity) context).isDestroyed() && dialog != null && dialog.isShowing())
    	{
			((AlertDialog) dialog).getButton(which).setEnabled(enabled);
    	}
    }
    
    public void setCancelable(boolean cancellable){
    	builder.setCancelable(cancellable);
    }

	void setView(View view) {
		builder.setView(view);
	}

	private class DismissingButtonListener extends WeakButtonListener{

		DismissingButtonListener(WeakReference<BaseDialog> dialog) {
			super(dialog);
		}

		@Override
		public void onNegativeClick(DialogInterface dialog, int which) {
			super.onNegativeClick(dialog, which);
			dialog.dismiss();
		}

		@Override
		public void onPositiveClick(DialogInterface dialog, int which) {
			super.onPositiveClick(dialog, which);
			dialog.dismiss();
		}

		@Override
		public void onNeutralClick(DialogInterface dialog, int which) {
			super.onNeutralClick(dialog, which);
			dialog.dismiss();
		}
	}

	private class ButtonShowListener implements DialogInterface.OnShowListener {

		@Override
		public void onShow(DialogInterface dialog) {



			Button positive,negative,neutral;

			AlertDialog alert = (AlertDialog) dialog;

			positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
			if(positive != null) positive.setOnClickListener((e) -> firePositive(dialog,e));

			negative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
			if(negative != null) negative.setOnClickListener((e) -> fireNegative(dialog,e));

			neutral = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
			if(neutral != null) neutral.setOnClickListener((e) -> fireNeutral(dialog,e));
		}

		private void firePositive(DialogInterface dialog,View v){
			listener.onPositiveClick(dialog, DialogInterface.BUTTON_POSITIVE);
		}

		private void fireNeutral(DialogInterface dialog, View v) {
			listener.onNeutralClick(dialog, DialogInterface.BUTTON_NEUTRAL);
		}

		private void fireNegative(DialogInterface dialog, View v) {
			listener.onNegativeClick(dialog, DialogInterface.BUTTON_NEGATIVE);
		}
	}

	private void onDismissed(DialogInterface e){
		// If a button was already pressed, or dismiss() was called, the closing dialog does not
		// report a second, negative answer.
		if(!isButtonPressed() && !isDismissed() && this.listener != null){
			// This method generates the same effect as hitting "no"
			AppLog.info("BDialog", "OnDissmis generates negative button effect");
			listener.onNegativeClick(e, DialogInterface.BUTTON_NEGATIVE);
		}

	}

	public static class WeakButtonListener implements ButtonListener {

		private final WeakReference<BaseDialog> dialog;

		public WeakButtonListener(WeakReference<BaseDialog> dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onNegativeClick(DialogInterface dialog, int which) {
			AppLog.info("BDialog","Negative Button click");
			// When the BaseDialog has already been collected, the click is only logged, and no
			// pressed flag or feature report is recorded.
			BaseDialog d = this.dialog.get();
			if (d != null) {
				d.setButtonPressed(true);
				d.reportFeature();
			}
		}

		@Override
		public void onPositiveClick(DialogInterface dialog, int which) {
			AppLog.info("BDialog","Positive Button click");
			BaseDialog d = this.dialog.get();
			if(d != null){
				d.setButtonPressed(true);
				d.reportFeature();
			}
		}

		@Override
		public void onNeutralClick(DialogInterface dialog, int which) {
			AppLog.info("BDialog","Neutral Button click");
			BaseDialog d = this.dialog.get();
			if(d != null){
				d.setButtonPressed(true);
				d.reportFeature();
			}
		}

		@Override
		public void onClick(View view) {
			AppLog.info("BDialog","On Click");
			BaseDialog d = this.dialog.get();
			if(d != null){
				d.dismiss();
			}
		}
	}

	public void setNegativeButton(int id) {
		builder.setNegativeButton(id, null);
	}

	public void setNegativeButton(String title) {
		builder.setNegativeButton(title,null);
	}

	public interface ButtonListener {

        void onNegativeClick(final DialogInterface di, int which);
        void onPositiveClick(DialogInterface di, int which);
		void onNeutralClick(DialogInterface di, int which);
		void onClick(View view);
    }

    static class LoggingItemListener implements ItemClickListener{


		@Override
		public void onItemClicked(String item) {
			AppLog.info("BDialog", "Item Clicked at index: item:" + item);
		}
	}

	public void setMessage(int id) {
		builder.setMessage(id);
	}

	public void setMessage(String message) {
		builder.setMessage(message);
	}

	public void setNeutralButton(int id) {
		builder.setNeutralButton(id, null);
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		builder.setOnCancelListener(listener);
	}

	public void installKeyListener(){
		// Call this only after show, because dialog is created there.
		dialog.setOnKeyListener((d, keyCode, event) -> onBackKey(d,keyCode,event));
	}

	private synchronized void setButtonPressed(boolean pressed){
		buttonPressed = pressed;
	}

	private synchronized void setDismissed(boolean dismissed){
		this.dismissed = dismissed;
	}
}
