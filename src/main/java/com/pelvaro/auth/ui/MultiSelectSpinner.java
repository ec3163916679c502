/*
 * A spinner that opens a multi-choice dialog instead of a dropdown list and shows the chosen
 * labels as one comma-joined line. Each checkbox toggle edits the working selected array and
 * rewrites the adapter's single entry. Confirming copies that array into committedSelected and
 * reports indices and strings to the listener. Cancel or dismissal restores selected from
 * committedSelected and puts back the text saved when the dialog opened. setItems must run before
 * clicks or setSelection, because it allocates both arrays, and setActivity must supply the
 * dialog's host.
 */
package com.pelvaro.auth.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MultiSelectSpinner extends ClickNotifyingSpinner implements
		DialogInterface.OnMultiChoiceClickListener
{
	/**
	 * Labels shown in the dialog, index-aligned with both boolean arrays.
	 */
	String[] items = null;

	/**
	 * Working state, changed live as the user ticks boxes in the open dialog.
	 */
	boolean[] selected = null;

	/**
	 * Last confirmed state, which Cancel and dismissal copy back into selected.
	 */
	boolean[] committedSelected = null;

	/**
	 * Summary captured when the dialog opens, so a rollback can restore the spinner's text.
	 */
	String savedSelectionText = null;

	String dialogTitle = "";

	String positiveButtonText = "Submit";

	String negativeButtonText = "Cancel";

	/**
	 * Always holds exactly one string: the current summary or the first item.
	 */
	ArrayAdapter<String> adapter = null;

	private SelectionListener listener;

	/**
	 * Host for the AlertDialog, which stays null until setActivity is called.
	 */
	Activity activity = null;

	// Listener notified when the selection is confirmed
	public interface SelectionListener
	{
		public void onIndicesSelected(List<Integer> indices);

		public void onStringsSelected(List<String> values);
	}

	// Constructors
	public MultiSelectSpinner(Context context)
	{
		super(context);
		init(context, null);
	}

	public MultiSelectSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public MultiSelectSpinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs)
	{
		// all spinners will need an adapter, so let's make it now
		adapter = new ArrayAdapter<String>(getContext(),
										   android.R.layout.simple_spinner_item);

		// set through super, since our own setAdapter is not supported
		super.setAdapter(adapter);

		// set the defaults for the ok/cancel buttons
		positiveButtonText = context.getResources().getString(
				android.R.string.ok);
		negativeButtonText = context.getResources().getString(
				android.R.string.cancel);
	}

	// Private Methods

	private String selectedItemsSummary()
	{
		// builds the text shown on the spinner
		final StringBuilder spinnerText = new StringBuilder();
		// Puts separators only between items, for example {A,B,C} with A and C ticked gives "A,
		// C". If nothing is ticked, the result is an empty string.
		boolean someAppended = false;

		for (int i = 0; i < items.length; i++)
		{
			if (selected[i])
			{
				// An item has already been appended, so a separator is needed before the next one.
				if (someAppended)
				{
					spinnerText.append(", ");
				}
				spinnerText.append(items[i]);
				someAppended = true;
			}
		}
		return spinnerText.toString();
	}

	private String getSelectedItemsAsString()
	{
		final StringBuilder sb = new StringBuilder();
		boolean someSelected = false;
		for (int i = 0; i < items.length; i++)
		{
			if (selected[i])
			{
				if (someSelected)
				{
					sb.append(", ");
				}
				sb.append(items[i]);
				someSelected = true;
			}
		}
		return sb.toString();
	}

	// Public Methods

	public List<Integer> getSelectedIndices()
	{
		// The loop runs from 0, so the indices come out in ascending order.
		final List<Integer> selection = new LinkedList<Integer>();
		for (int i = 0; i < items.length; ++i)
		{
			if (selected[i])
			{
				selection.add(i);
			}
		}
		return selection;
	}

	public List<String> getSelectedStrings()
	{
		final List<String> selection = new LinkedList<String>();
		for (int i = 0; i < items.length; ++i)
		{
			if (selected[i])
			{
				selection.add(items[i]);
			}
		}
		return selection;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked)
	{
		// Only the working copy changes here, and committedSelected waits for the positive button.
		if (selected != null && which < selected.length)
		{
			selected[which] = isChecked;
			adapter.clear();
			adapter.add(selectedItemsSummary());
		}
		else
		{
			throw new IllegalArgumentException(
					"onClick which param out of bounds.");
		}
	}

	@Override
	public boolean performClick()
	{
		notifyClickListener();
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(dialogTitle);
		// Passing selected makes the checkboxes open in the current working state and routes each
		// toggle to onClick above.
		builder.setMultiChoiceItems(items, selected, this);

		// Taken before any toggle, so it reflects the state at the moment of opening.
		savedSelectionText = getSelectedItemsAsString();

		// Set the button text:
		builder.setPositiveButton(positiveButtonText,
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Commits the working state. The listener is dereferenced without a check,
						// so setListener must be called before the user confirms.
						System.arraycopy(selected, 0, committedSelected, 0,
								selected.length);

						listener.onIndicesSelected(getSelectedIndices());
						listener.onStringsSelected(getSelectedStrings());
					}
				});

		builder.setNegativeButton(negativeButtonText,
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						adapter.clear();
						adapter.add(savedSelectionText);
						// Undoes any toggles made during this dialog session.
						System.arraycopy(committedSelected, 0,
								selected, 0,
								committedSelected.length);
					}
				});

		// The back key or an outside tap triggers the same rollback as the negative button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				adapter.clear();
				adapter.add(savedSelectionText);
				System.arraycopy(committedSelected, 0,
						selected, 0,
						committedSelected.length);
			}
		});

		builder.show();
		// super.performClick is never called, so the standard dropdown never appears.
		return true;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public void setDialogTitle(String dialogTitle)
	{
		this.dialogTitle = dialogTitle;
	}

	public void setItems(String[] items)
	{
		this.items = items;
		// An empty array makes items[0] throw, so at least one item is required.
		selected = new boolean[items.length];
        committedSelected = new boolean[items.length];
		adapter.clear();
		// Displays the first label to match the default selection set below.
		adapter.add(this.items[0]);

		Arrays.fill(selected, false);
		selected[0] = true;    // select first item by default
		committedSelected[0] = true;
	}

	public void setItems(List<String> items)
	{
		// Behaves like the array overload and has the same non-empty requirement.
		this.items = items.toArray(new String[items.size()]);
		selected = new boolean[this.items.length];
        committedSelected = new boolean[items.size()];
		adapter.clear();
		adapter.add(this.items[0]);

		Arrays.fill(selected, false);
		selected[0] = true;
		committedSelected[0] = true;
	}

	public void setListener(SelectionListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Not used, and not supported. In fact we're overriding this method to
	 * disable any outside use of it.
	 */
	@Override
	public void setAdapter(SpinnerAdapter adapter)
	{
		// The adapter is fixed in init, because the summary logic writes only to it.
		throw new RuntimeException("Not supported by MultiSelectSpinner.");
	}

	@Override
	public void setSelection(int index)
	{
		// selects only the given index, clearing other
		// selections
		for (int i = 0; i < selected.length; i++)
		{
			selected[i] = false;
			committedSelected[i] = false;
		}
		if (index >= 0 && index < selected.length)
		{
			selected[index] = true;
			committedSelected[index] = true;
		}
		else
		{
			throw new IllegalArgumentException("The index " + index
											   + " is out of bounds.");
		}
		adapter.clear();
		adapter.add(selectedItemsSummary());
	}

	public void setSelection(int[] selectedIndices)
	{
		for (int i = 0; i < selected.length; i++)
		{
			selected[i] = false;
			committedSelected[i] = false;
		}
		// Indices that come before an invalid one stay set when the exception is thrown, and
		// repeated indices are harmless.
		for (int index : selectedIndices)
		{
			if (index >= 0 && index < selected.length)
			{
				selected[index] = true;
				committedSelected[index] = true;
			}
			else
			{
				throw new IllegalArgumentException("The index " + index
												   + " is out of bounds.");
			}
		}
		adapter.clear();
		adapter.add(selectedItemsSummary());
	}
}
