package com.altarel.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;

/*
 * Wraps an AlertDialog and returns itself from the setters to allow chaining.
 * 
 * Instances are created via RealAlertDialog.Builder
 */
public class RealAlertDialog {
	
	/**
	 * The wrapped dialog. Every setter forwards to it, so it must be non-null, which holds for
	 * instances built by Builder.
	 */
	AlertDialog dialog;
	
	/**
	 * Protected, so outside this package instances come from Builder or a subclass.
	 */
	protected RealAlertDialog(AlertDialog dialog)
	{
		this.dialog = dialog;
	}
	
	public Dialog getDialog()
	{
		// Returns the wrapped dialog itself, so changes made through it show in this wrapper too.
		return dialog;
	}
	
	public void show()
	{
		dialog.show();
	}
	
	public void dismiss()
	{
		dialog.dismiss();
	}
	
	public RealAlertDialog setTitle(CharSequence title)
	{
		dialog.setTitle(title);
		return this;
	}
	
	public RealAlertDialog setTitle(int titleId)
	{
		dialog.setTitle(titleId);
		return this;
	}
	
	
	/*
	 * Makes the dialog window a system alert window
	 */
	public RealAlertDialog setType()
	{
		// Must run before show(), because the window type takes effect when the window is added.
		// Showing a system alert window needs the system-alert-window permission, otherwise show()
		// fails.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		return this;
	}
	
	public RealAlertDialog setMessage(CharSequence message)
	{
		dialog.setMessage(message);
		return this;
	}
	
	public RealAlertDialog setIcon(Drawable icon)
	{
		dialog.setIcon(icon);
		return this;
	}
	
	public RealAlertDialog setIcon(int iconId)
	{
		dialog.setIcon(iconId);
		return this;
	}
	
	public RealAlertDialog setButton(int whichButton, CharSequence text, Message msg)
	{
		// Call before show(). whichButton is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or
		// BUTTON_NEUTRAL, and msg is sent when that button is clicked.
		dialog.setButton(whichButton, text, msg);
		return this;
	}
	
	public RealAlertDialog setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener)
	{
		// Same rules as the Message form; the listener runs on click and the dialog then
		// dismisses.
		dialog.setButton(whichButton, text, listener);
		return this;
	}
	
	public RealAlertDialog setView(View view)
	{
		// Call before show(), like the buttons, so the view is part of the built layout.
		dialog.setView(view);
		return this;
	}
	
	public RealAlertDialog setCancelable(boolean flag)
	{
		// With false, the back key and outside touches no longer cancel the dialog.
		dialog.setCancelable(flag);
		return this;
	}
	
	public RealAlertDialog setOnKeyListener(DialogInterface.OnKeyListener onKeyListener)
	{
		// A listener that returns true consumes the key, so the dialog's own back-key handling is
		// skipped.
		dialog.setOnKeyListener(onKeyListener);
		return this;
	}
	
	public RealAlertDialog setOnDismissListener(DialogInterface.OnDismissListener onDismissListener)
	{
		// Replaces any earlier dismiss listener; it also fires when the dialog is cancelled.
		dialog.setOnDismissListener(onDismissListener);
		return this;
	}
	
	public static class Builder {
		 
		AlertDialog.Builder builder;
		
		public Builder(Context context)
		{
			// The context must allow showing windows, normally an Activity, unless setType() is
			// applied before show().
			builder = new AlertDialog.Builder(context);
		}

		public RealAlertDialog create()
		{
			// Each call builds a new AlertDialog from the same settings, so two calls give two
			// independent dialogs.
			return new RealAlertDialog(builder.create());
		}
		
	    public RealAlertDialog show() {
			// The dialog is already showing when this returns, so setType(), setButton() or
			// setView() on the result come too late to apply.
			return new RealAlertDialog(builder.show());
		}


		/**
	     * Set the title displayed in the {@link Dialog}.
	     * 
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setTitle(CharSequence title) {
	        builder.setTitle(title);
			return this;
	    }

	    /**
	     * Set the title using the given resource id.
	     * 
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setTitle(int titleId) {
	    	builder.setTitle(titleId); 
	    	return this;
	    }

	    /**
	     * Set the message to display.
	     * 
	     * @param message
	     *            The message to display in the dialog.
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setMessage(CharSequence message) {
	    	builder.setMessage(message);
	    	return this;
	    }

	    /**
	     * Set the message to display using the given resource id.
	     * 
	     * @param messageId
	     *            The message to display in the dialog.
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setMessage(int messageId) {
	    	builder.setMessage(messageId);
	    	return this;
	    }

	    /**
	     * Set the {@link Drawable} to be used in the dialog.
	     * 
	     * @param icon
	     *            The Drawable to be used in the dialog.
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setIcon(Drawable icon) {
	    	builder.setIcon(icon);
	    	return this;
	    }

	    /**
	     * Set the resource id of the {@link Drawable} to be used in the dialog.
	     * 
	     * @param iconId
	     *            The resource id of the Drawable to be used in the dialog.
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setIcon(int iconId) {
	    	builder.setIcon(iconId);
	    	return this;
	    }

	    /**
	     * Set a listener to be invoked when the positive button of the dialog is pressed.
	     * @param text The text to display in the positive button.
	     * @param listener The {@link DialogInterface.OnClickListener} to use.
	     *
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
	    	builder.setPositiveButton(text, listener);
			return this;
	    }

	    /**
	     * Set a listener to be invoked when the positive button of the dialog is pressed.
	     * @param textId The resource id of the text to display in the positive button.
	     * @param listener The {@link DialogInterface.OnClickListener} to use.
	     *
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
	    	builder.setPositiveButton(textId, listener);
			return this;
	    }

	    /**
	     * Set a listener to be invoked when the negative button of the dialog is pressed.
	     * @param text The text to display in the negative button.
	     * @param listener The {@link DialogInterface.OnClickListener} to use.
	     *
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
	    	builder.setNegativeButton(text, listener); 
	    	return this;
	    }

	    /**
	     * Set a listener to be invoked when the negative button of the dialog is pressed.
	     * @param textId The resource id of the text to display in the negative button.
	     * @param listener The {@link DialogInterface.OnClickListener} to use.
	     *
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
	    	builder.setNegativeButton(textId, listener);
	    	return this;
	    }

	    /**
	     * Set a listener to be invoked when the neutral button of the dialog is pressed.
	     * @param text The text to display in the neutral button.
	     * @param listener The {@link DialogInterface.OnClickListener} to use.
	     *
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setNeutralButton(CharSequence text, final DialogInterface.OnClickListener listener) {
	    	builder.setNeutralButton(text, listener);
	    	return this; 
	    }

	    /**
	     * Set a listener to be invoked when the neutral button of the dialog is pressed.
	     * @param textId The resource id of the text to display in the neutral button.
	     * @param listener The {@link DialogInterface.OnClickListener} to use.
	     *
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setNeutralButton(int textId, final DialogInterface.OnClickListener listener) {
	    	builder.setNeutralButton(textId, listener);
	    	return this;
	    }

	    /**
	     * Set the view to display in that dialog.
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setView(View view) {
	    	builder.setView(view);
	    	return this;
	    }

	    /**
	     * Set a list of items to be displayed in the dialog as the content, you will be notified of the
	     * selected item via the supplied listener.
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setItems(CharSequence[] items, final DialogInterface.OnClickListener listener) {
	    	// The listener receives the clicked item's index as its which argument, and the dialog
	    	// dismisses after the click.
	    	builder.setItems(items, listener);
	    	return this;
	    }

	    /**
	     * Set a list of items to be displayed in the dialog as the content, you will be notified of the
	     * selected item via the supplied listener.
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setItems(int itemsId, final DialogInterface.OnClickListener listener) {
	    	builder.setItems(itemsId, listener);
	    	return this;
	    }

	    /**
	     * Set a list of items, which are supplied by the given {@link ListAdapter}, to be
	     * displayed in the dialog as the content, you will be notified of the
	     * selected item via the supplied listener.
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setAdapter(ListAdapter adapter, final DialogInterface.OnClickListener listener) {
	    	// As with setItems, which is the adapter position of the clicked item.
	    	builder.setAdapter(adapter, listener);
	    	return this;
	    }

	    /**
	     * Sets whether the dialog is cancelable or not.
	     * @return This Builder object to allow for chaining of calls to set methods
	     */
	    public Builder setCancelable(boolean cancelable) {
	    	builder.setCancelable(cancelable);
	    	return this;
	    }
	}
}
