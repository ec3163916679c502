package formutils;

import android.text.TextUtils;

import com.pelvaro.auth.genericforms.GenericFormsRequirement;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups over the requirements of a generic form (sign-in form) by their credential types.
 */
public final class GenericFormsRequirementUtils {

    private static final String PASSCODE = "passcode";

    private GenericFormsRequirementUtils() {
    }

    public static boolean hasCredentialType(GenericFormsRequirement requirement, String type) {
        return requirement != null && requirement.credential != null && type.equals(requirement.credential.type);
    }

    public static boolean isPasscodeRequirement(GenericFormsRequirement requirement) {
        return hasCredentialType(requirement, PASSCODE);
    }

    /** A field the user fills: it has an input and a credential to put the value under. */
    public static boolean isInputRequirement(GenericFormsRequirement requirement) {
        return requirement.input != null && requirement.credential != null && !TextUtils.isEmpty(requirement.credential.id);
    }

    /** The first passcode field of the form, or null. */
    public static GenericFormsRequirement findPasscodeRequirement(GenericFormsRequirement[] requirements) {
        return findPasscodeRequirement(requirements, 0);
    }

    /** The second passcode field (next token code), or null when the form asks for one passcode only. */
    public static GenericFormsRequirement findNextPasscodeRequirement(GenericFormsRequirement[] requirements) {
        return findPasscodeRequirement(requirements, 1);
    }

    private static GenericFormsRequirement findPasscodeRequirement(GenericFormsRequirement[] requirements, int index) {
        int found = 0;
        for (GenericFormsRequirement requirement : requirements) {
            if (isPasscodeRequirement(requirement) && found++ == index) {
                return requirement;
            }
        }
        return null;
    }

    /** The requirements less the error labels that an earlier answer left in the form. */
    public static GenericFormsRequirement[] ScrubErrorRequirements(GenericFormsRequirement[] requirements) {
        List<GenericFormsRequirement> kept = new ArrayList<>();
        for (GenericFormsRequirement requirement : requirements) {
            boolean error = (requirement.credential == null || TextUtils.isEmpty(requirement.credential.id))
                    && requirement.label != null && "error".equals(requirement.label.type);
            if (!error) {
                kept.add(requirement);
            }
        }
        return kept.toArray(new GenericFormsRequirement[0]);
    }
}
