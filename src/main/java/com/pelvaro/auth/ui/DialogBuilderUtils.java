/*
 * Classifies GenericForms requirements for building a dialog: it validates the requirement array,
 * sorts requirements by label, credential and input kind, decides where each button goes, and
 * finds child views by class in a built layout. Most checks rest on isButton, hasInput and
 * hasCredentialId. buttonPlacement combines those with a requirement's position in the array, and
 * isNotDialogButton, isLastContentRequirement and withoutRedundantErrors build on them. The two
 * name maps are filled once in the static initializer and are not changed afterwards. Requirements
 * are compared by reference, not with equals.
 */
package com.pelvaro.auth.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsCheckBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsComboBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsCredential;
import com.pelvaro.auth.genericforms.GenericFormsInput;
import com.pelvaro.auth.genericforms.GenericFormsLabel;
import com.pelvaro.auth.genericforms.GenericFormsMultiComboBoxInput;
import com.pelvaro.auth.genericforms.GenericFormsRadioButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsTextInput;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility methods for analysing the GenericForms requirements that make up a dialog.
 */
public final class DialogBuilderUtils
{
	/** Enumeration used to differentiate among different label types. */
	public enum LabelType
	{
		Heading, Heading2, Confirmation, Information, Warning, Error, Plain, Image, Unknown
	}

	/** Enumeration used to differentiate among different credential types. */
	public enum CredentialType
	{
		Username,
		Password,
		Passcode,
		NewPassword,
		Pin,
		TextCredential,
		Domain,
		Realm,
		None,
		Unknown
	}

	/**
	 * Kinds returned by inputType; Unknown covers both a missing input and any input class not
	 * listed there.
	 */
	public enum InputType
	{
		TextInput, CheckBox, ComboBox, MultiComboBox, RadioButton, Button, Unknown
	}

	/**
	 * Read by labelType with the label's type string; CASE_INSENSITIVE_ORDER makes "error" and
	 * "ERROR" both map to Error.
	 */
	private static final TreeMap<String, LabelType> labelTypesByName = new TreeMap<String, LabelType>(
			String.CASE_INSENSITIVE_ORDER);

	/**
	 * Filled in the static initializer with every CredentialType name except Unknown, compared
	 * ignoring case.
	 */
	private static final TreeMap<String, CredentialType> credentialTypesByName;

	/**
	 * Result of buttonPlacement; only the three Dialog values mark buttons that isNotDialogButton
	 * keeps out of the content area.
	 */
	public enum ButtonPlacement {
		LinkButton, MidContentButton, EndContentButton, DialogNegative, DialogNeutral, DialogPositive
	}

	/**
	 * Static fields and blocks run in textual order, so labelTypesByName already exists here
	 * before it is filled.
	 */
	static
	{
		for (LabelType lt : LabelType.values())
		{
			labelTypesByName.put(lt.name(), lt);
		}
		credentialTypesByName = new TreeMap<String, CredentialType>(String.CASE_INSENSITIVE_ORDER);
        for (CredentialType ct : CredentialType.values())
        {
                if (ct != CredentialType.Unknown)
                {
                    credentialTypesByName.put(ct.name(), ct);
                }
        }
	}

	/**
	 * Checks whether the requested requirement is the last requirement
	 * except dialog buttons.
	 *
	 * @param requirements the array of requirements
	 *        forming the dialog.
	 * @param last the requirement to check if it is the last.
	 * @return <code>true</code> if the given button requirement is the last,
	 * <code>false</code> otherwise.
	 */
	public static boolean isLastContentRequirement(GenericFormsRequirement[] requirements,
	                                                  GenericFormsRequirement last)
	{
		if (requirements == null
		    || last == null
		    || requirements.length == 0)
		{
			return false;
		}

		// Find if the last existing requirement is the one given
		boolean lastContentRequirement = false;
		// The flag is overwritten on each non-dialog-button element, so only the final one
		// decides; e.g. [label, text, positive button] with last = text gives true, and with last
		// = label gives false.
		for (GenericFormsRequirement iter : requirements)
		{
			if (isNotDialogButton(requirements, iter))
			{
				lastContentRequirement = (iter == last);
			}
		}

		return lastContentRequirement;
	}

	/**
	 * Same last-match scan as isLastContentRequirement, but over requirements whose input is not a
	 * button; the array and its elements must be non-null.
	 */
	public static boolean isLastNonButtonInput(GenericFormsRequirement[] requirements,
	                                              GenericFormsRequirement iter)
	{
		boolean lastNonButtonInput = false;
		for (GenericFormsRequirement req : requirements)
		{
			if (hasInput(req) && !isButton(req))
			{
				lastNonButtonInput = (req == iter);
			}
		}
		return lastNonButtonInput;
	}

	public static boolean isLinkButton(GenericFormsRequirement req)
	{
		// The credential id must begin with "link_", compared case-sensitively; isButton is
		// checked first, so requirements without a button input never reach the id.
		return isButton(req) && req.credential.id.startsWith("link_");
	}

	public static boolean isFollowedByTextInput(GenericFormsRequirement[] requirements,
	                                               GenericFormsRequirement requirement)
	{
		boolean requirementFound = false;
		// Only the first requirement with an input after the given one is tested; labels in
		// between are skipped. The match flag is set after the test, so the given requirement is
		// never tested against itself.
		for (int i = 0; i < requirements.length; i++)
		{
			GenericFormsRequirement req = requirements[i];

			if (requirementFound && hasInput(req))
			{
				return hasTextInput(req);
			}

			if (requirement == req)
			{
				requirementFound = true;
			}
		}
		return false;
	}

	public static boolean isHeadingOnly(GenericFormsRequirement req)
	{
		return !hasCredentialId(req)
		       && req.input == null
			   && labelType(req) == LabelType.Heading;
	}

	/**
	 * Dialog buttons are positive, negative and neutral buttons.
	 */
	public static boolean isNotDialogButton(GenericFormsRequirement[] requirements,
	                                           GenericFormsRequirement req)
	{
		if (!isButton(req))
		{
			return true;
		}

		// Link, mid-content and end-content buttons fall through to true.
		ButtonPlacement buttonPlacement = buttonPlacement(requirements, req);

		switch (buttonPlacement)
		{
		case DialogNegative:
		case DialogNeutral:
		case DialogPositive:
			return false;
		default:
			break;
		}

		return true;
	}

	public static boolean hasTextInput(GenericFormsRequirement req)
	{
		// Uses instanceof, so subclasses of GenericFormsTextInput count, unlike isButton and
		// inputType, which compare exact classes.
		return req.input instanceof GenericFormsTextInput;
	}

	public static void validateRequirement(GenericFormsRequirement req) throws AuthManException
	{
		if (req == null)
		{
			throw AuthManException.protocolError("A GenericFormsRequirement is null!");
		}
		if (req.label == null)
        {
            throw AuthManException.protocolError("A GenericFormsRequirement has a null label field: "
											   + req);
        }
		if (req.credential == null)
		{
			throw AuthManException.protocolError(
					"A GenericFormsRequirement has a null credential field: "
					+ req);

		}
		// The two checks below require that an input and a non-empty credential id occur together
		// or not at all.
		final boolean reqHasCredentialId = hasCredentialId(req);
		final boolean reqHasInput = req.input != null;

		if (reqHasInput && !reqHasCredentialId)
		{
			throw AuthManException.protocolError(
					"Could not create UI for GenericFormsRequirement with an input but no credential id: "
					+ req);
		}

		if (!reqHasInput && reqHasCredentialId)
		{
			throw AuthManException.protocolError(
					"Could not create UI for GenericFormsRequirement without an input but a with a credential id: "
					+ req);
		}
	}

	public static void validateRequirements(GenericFormsRequirement[] reqs) throws AuthManException
	{
		if (reqs == null || reqs.length == 0)
		{
			throw AuthManException
					.protocolError("Cannot build UI with empty requirements array!");
		}

		boolean buttonFound = false;

		// Fist validate that the received GenericFormsRequirements fulfill the minimum requirements,
		// and that the requirement array contains at least one button.
		for (GenericFormsRequirement req : reqs)
		{
			// Each element is validated before isButton reads it, so a null element fails with a
			// protocol error rather than a NullPointerException.
			validateRequirement(req);
			buttonFound = buttonFound || isButton(req);
		}

		// Button can be in any indexed place in the array. But at least one of them has to be found.
		if (!buttonFound)
		{
			throw AuthManException.protocolError("No button was found for requirements"
			                                     + " so it is impossible to submit!");
		}
	}

	public static int countDialogButtons(GenericFormsRequirement[] requirements)
	{

		int dialogButtons = 0;
		for (GenericFormsRequirement req : requirements)
		{
			// Link buttons are left out, but mid-content and end-content buttons are counted, so
			// the result can exceed the three dialog slots.
			if (isButton(req) && !isLinkButton(req))
			{
				dialogButtons++;
			}
		}
		return dialogButtons;
	}

	public static boolean isLongTextResponse(GenericFormsRequirement req)
	{
		GenericFormsCredential cred = req.credential;
		String id = cred.id;
		// True only for credential id exactly "response", type exactly "textcredential" and label
		// text longer than 30 characters; every comparison here is case-sensitive.
		return id != null &&
		       cred.type != null &&
		       id.equals("response") &&
		       req.credential.type.equals("textcredential") &&
		       req.label.text.length() > 30;
	}

	public static GenericFormsRequirement[] withoutRedundantErrors(GenericFormsRequirement[] requirements)
	{
		ArrayList<GenericFormsRequirement> withoutRequirements = new ArrayList<GenericFormsRequirement>();
		for(GenericFormsRequirement req : requirements)
		{
			// Non-error requirements start with canHideError false and are kept in their original
			// order. An error is dropped unless one of its highlighted fields resolves to a
			// requirement that is not a text input, and fields that match nothing do not keep it.
			// E.g. an error highlighting "username" (a text input) and an unknown "x" is dropped,
			// while one highlighting a checkbox is kept.
			boolean canHideError = isErrorRequirement(req);
			if (canHideError)
			{
				for (String fieldName : req.label.highlightFields)
				{
					GenericFormsRequirement r = requirementById(requirements,
														fieldName);
					if (r != null && !hasTextInput(r))
					{
						canHideError = false;
					}
				}
			}
			if (!canHideError)
			{
				withoutRequirements.add(req);
			}
		}
		return withoutRequirements.toArray(new GenericFormsRequirement[withoutRequirements.size()]);
	}

	public static CheckBox findCheckBox(View contentView)
	{
		return (CheckBox)findViewOfClass(contentView, CheckBox.class);
	}

	public static EditText findEditText(View contentView)
	{
		return (EditText)findViewOfClass(contentView, EditText.class);
	}

	public static Button findButton(View contentView)
	{
		return (Button)findViewOfClass(contentView, Button.class);
	}

	/**
	 * Depth-first search in child order: it returns the view itself if it matches, otherwise the
	 * first match among its descendants, or null.
	 */
	public static View findViewOfClass(View view, Class cls)
	{
		if (cls.isInstance(view))
		{
			return view;
		}
		else if (view instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup)view;
			for (int i = 0; i < vg.getChildCount(); i++)
			{
				View found = findViewOfClass(vg.getChildAt(i), cls);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	public static MultiSelectSpinner findMultiSelectSpinner(View contentView)
	{
		return (MultiSelectSpinner)findViewOfClass(contentView, MultiSelectSpinner.class);
	}

	public static RadioButton findRadioButton(View contentView)
	{
		return (RadioButton)findViewOfClass(contentView, RadioButton.class);
	}

	public static RadioGroup findRadioGroup(View contentView)
	{
		return (RadioGroup)findViewOfClass(contentView, RadioGroup.class);
	}

	public static Spinner findSpinner(View view)
	{
		return (Spinner)findViewOfClass(view, Spinner.class);
	}

	public static GenericFormsRequirement requirementById(GenericFormsRequirement[] requirements,
																String id)
	{
		for (GenericFormsRequirement req : requirements)
		{
			// Skips requirements without a credential id and returns the first whose id equals the
			// given id ignoring case.
			if (hasCredentialId(req)
				&& req.credential.id.equalsIgnoreCase(id))
			{
				return req;
			}
		}
		return null;
	}

	public static TextView findTextView(View contentView, int id)
	{
		// Returns null both when no view has this id and when the view found is not a TextView.
		View textViewView = contentView.findViewById(id);
		if (textViewView instanceof TextView)
		{
			return (TextView)textViewView;
		}
		else
		{
			return null;
		}
	}

	public static ButtonPlacement buttonPlacement(GenericFormsRequirement[] requirements,
	                                      GenericFormsRequirement requirement)
	{
		if (!isButton(requirement))
		{
			return null;
		}

		// Link buttons and the fixed cancel id are classified before the position scan, so they
		// keep that placement wherever they stand.
		if (isLinkButton(requirement))
		{
			return ButtonPlacement.LinkButton;
		}

		// The cancel button is identified by a fixed credential id
		if ("Unique_Cancel_Button_2945629057".equalsIgnoreCase(requirement.credential.id))
		{
			return ButtonPlacement.DialogNegative;
		}

		int idx = -1;
		int totalButtonsInMiddle = 0;
		boolean followedByNonButtons = false;

		// idx is set when the scan reaches the requirement; each later element then counts as a
		// button (link buttons included) or as content.
		for (int i = 0; i < requirements.length; i++)
		{
			GenericFormsRequirement req = requirements[i];
			if (requirement == req)
			{
				idx = i;
			}
			if (idx >= 0 && idx != i)
			{
				if (isButton(req))
				{
					totalButtonsInMiddle++;
				}
				else
				{
					followedByNonButtons = true;
				}
			}
		}

		// Extra content was found after the button requirement
		// given as parameter. Therefore, that button must be in the
		// middle of the content.
		if (followedByNonButtons)
		{
			return ButtonPlacement.MidContentButton;
		}
		else
		{
			// When only buttons follow, the last button is positive, the one before it neutral and
			// any earlier ones end-content; e.g. for [text, A, B, C], C gives DialogPositive, B
			// gives DialogNeutral and A gives EndContentButton, while a button followed by text
			// gives MidContentButton.
			if (totalButtonsInMiddle == 0)
			{
				return ButtonPlacement.DialogPositive;
			}

			if (totalButtonsInMiddle == 1)
			{
				return ButtonPlacement.DialogNeutral;
			}
			else
			{
				return ButtonPlacement.EndContentButton;
			}
		}
	}

	public static Map<String, GenericFormsLabel> labelsByHighlightField(GenericFormsRequirement[] requirements)
	{
		// Keys compare ignoring case, and a later highlight-only label replaces an earlier one for
		// the same field name.
		TreeMap<String, GenericFormsLabel> labelsByHighlights = new TreeMap<String, GenericFormsLabel>(String.CASE_INSENSITIVE_ORDER);

		for (GenericFormsRequirement req : requirements)
		{
			if (isHighlightOnly(req))
			{
				for (String fieldName : req.label.highlightFields)
				{
					labelsByHighlights.put(fieldName, req.label);
				}
			}
		}

		return labelsByHighlights;
	}

	public static InputType inputType(GenericFormsRequirement requirement)
	{
		GenericFormsInput input = requirement.input;
		if (input == null)
		{
			return InputType.Unknown;
		}
		if (GenericFormsRadioButtonInput.class.equals(input.getClass()))
		{
			return InputType.RadioButton;
		}
		if (GenericFormsCheckBoxInput.class.equals(input.getClass()))
		{
			return InputType.CheckBox;
		}
		if (GenericFormsComboBoxInput.class.equals(input.getClass()))
		{
			return InputType.ComboBox;
		}
		if (GenericFormsMultiComboBoxInput.class.equals(input.getClass()))
		{
			return InputType.MultiComboBox;
		}
		if (GenericFormsRadioButtonInput.class.equals(input.getClass()))
		{
			return InputType.RadioButton;
		}
		if (GenericFormsTextInput.class.equals(input.getClass()))
		{
			return InputType.TextInput;
		}
		if (GenericFormsButtonInput.class.equals(input.getClass()))
		{
			return InputType.Button;
		}
		return InputType.Unknown;
	}

	public static LabelType labelType(GenericFormsRequirement requirement)
	{
		if (requirement.label == null
			|| requirement.label.type == null
			|| requirement.label.type.length() == 0)
		{
			return LabelType.Unknown;
		}
		// A type string that names no LabelType maps to Unknown, the same as a missing type.
		LabelType labelType = labelTypesByName.get(requirement.label.type);
		return labelType == null ? LabelType.Unknown : labelType;
	}

	public static String getSubmitCredentialId(GenericFormsRequirement[] requirements)
	{
		String buttonId = null;
		// Keeps overwriting, so the result is the id of the last non-link button in array order,
		// or null if there is none.
		for (GenericFormsRequirement buttonReq : requirements)
		{
			if (isButton(buttonReq) && !isLinkButton(buttonReq))
			{
				buttonId = buttonReq.credential.id;
			}
		}
		return buttonId;
	}

	public static boolean hasCredentialId(GenericFormsRequirement requirement)
	{
		GenericFormsCredential credential = requirement.credential;
		// TextUtils.isEmpty treats both a null id and an empty id as missing.
		return credential != null && !TextUtils.isEmpty(credential.id);
	}

	public static boolean hasBinaryMedia(GenericFormsRequirement requirement)
	{
		return requirement.label != null && requirement.label.binaryMedia != null;
	}

	public static boolean hasInput(GenericFormsRequirement requirement)
	{
		return requirement.input != null;
	}

	public static boolean hasLabel(GenericFormsRequirement requirement)
	{
		return requirement.label != null;
	}

	public static boolean isButton(GenericFormsRequirement requirement)
	{
		GenericFormsInput input = requirement.input;
		// Compares exact classes, so a subclass of GenericFormsButtonInput is not treated as a
		// button.
		return input != null && GenericFormsButtonInput.class.equals(input.getClass());
	}

	public static boolean isErrorRequirement(GenericFormsRequirement requirement)
	{
		// Requires a highlight-only requirement whose label type equals "error", ignoring case.
		return isHighlightOnly(requirement) && "error".equalsIgnoreCase(requirement.label.type);
	}

	public static boolean isErrorLabel(GenericFormsLabel label)
	{
		return label != null && "error".equalsIgnoreCase(label.type);
	}

	public static boolean isHighlightOnly(GenericFormsRequirement requirement)
	{
		// Highlight-only means a label that points at other fields by name, with no input and no
		// credential id of its own.
		return !hasCredentialId(requirement)
				&& requirement.input == null
				&& requirement.label != null
				&& requirement.label.highlightFields != null
				&& requirement.label.highlightFields.length > 0;
	}

}
