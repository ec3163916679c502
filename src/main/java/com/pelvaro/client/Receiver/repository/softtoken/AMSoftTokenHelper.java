/*
 * Connects a generic-forms login challenge to an RSA SecurID soft token on the device, so the user
 * types only the token PIN instead of a passcode. initialize must run first, because every other
 * path reads the requirements it stores. getRequirements then returns a copy of the form in which
 * the passcode field asks for the PIN. fillForms turns the PIN entered in that field into a
 * passcode under the same credential id and records any failure in generationResult.
 * hasGenerationError reports that failure, and getRequirements then adds an error row.
 * getNextTokenForms answers a follow-up challenge that asks for both the current and the next
 * passcode.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.genericforms.GenericFormsCredential;
import com.pelvaro.auth.genericforms.GenericFormsLabel;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.client.Receiver.repository.storage.PreferencesStorage;
import com.pelvaro.client.Receiver.util.AppLog;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.util.ArrayList;

import app.auth2.GenericFormsConfig;
import formutils.GenericFormsRequirementUtils;
import analytics.AnalyticsTracker;

public class AMSoftTokenHelper
{
    private final Context context;
    private final boolean softTokenEnabled;
    /**
     * Null when the soft token is disabled globally or its constructor threw, and isGeneratorReady
     * checks for both cases.
     */
    private final SecurIdTokenManager generator;

    /**
     * Holds the PIN read from the submitted forms, and canGenerate and submitPin need it to be
     * non-null.
     */
    private String pin;

    private boolean otpRequired;
    private boolean nextTokenMode;

    private GenericFormsRequirement[] requirements;
    private boolean rsaRequired = false;

    /**
     * Records the outcome of the last generation attempt, and fillForms, submitPin and initialize
     * each reset it to SUCCESS first.
     */
    private PasscodeGenerationResult generationResult = PasscodeGenerationResult.SUCCESS;
    /**
     * Holds the credential map from the last fillForms call that got past its generator check, and
     * initialize clears it.
     */
    private CredentialMap formsSession;

    public AMSoftTokenHelper(Context context)
    {

        this.context = context;

        PreferencesStorage storage = new PreferencesStorage(this.context);
        softTokenEnabled = storage.isRsaSoftTokenEnabledGlobally();

        SecurIdTokenManager generator = null;
        if (softTokenEnabled)
        {
            try
            {
                generator = new SecurIdTokenManager(context);
            }
            catch (Exception e)
            {
                AppLog.error("AMSoftTokenHelper", "Failed to create generator due to exception: " + e);
            }
        }

        this.generator = generator;
    }

    /**
     * Used as rsaRequired, this is true only when a token can be generated and the form has a
     * passcode field to fill.
     */
    private boolean isTokenAvailable()
    {
        return isGeneratorReady() && hasPinRequirement(requirements);
    }

    private static boolean hasPinRequirement(GenericFormsRequirement[] requirements)
    {
        for (GenericFormsRequirement requirement : requirements)
        {
            if (GenericFormsRequirementUtils.isPasscodeRequirement(requirement))
                return true;
        }
        return false;
    }

    /**
     * Detects the next-passcode step: the form must be required, it must have both a current and a
     * next passcode requirement, and the current label must contain the change-and-wait text.
     */
    private boolean isNextTokenRequired(GenericFormsRequirement[] requirements)
    {
        if (!otpRequired)
            return false;

        GenericFormsRequirement currPinRequirement = GenericFormsRequirementUtils.findPasscodeRequirement(requirements);
        if (currPinRequirement == null)
            return false;

        GenericFormsRequirement nextPinRequirement = GenericFormsRequirementUtils.findNextPasscodeRequirement(requirements);
        if (nextPinRequirement == null)
            return false;

        return PasscodeMessageChecker.containsChangeAndWait(currPinRequirement.label.text);
    }

    /**
     * A type-31 token expects the PIN joined to the tokencode, so PIN "1234" with tokencode
     * "567890" gives "1234567890". Other types send the tokencode alone. This variant asks the
     * generator for getNextOtp.
     */
    private static String generatePasscode(SecurIdTokenManager generator, String pin) throws SecurIDLibException
    {
        Otp otp = generator.getNextOtp(pin);
        if (generator.isType31Token())
        {
            return pin + otp.getOtp();
        }
        else
        {
            return otp.getOtp();
        }
    }

    /**
     * Same composition as generatePasscode, but the code comes from getOtp.
     */
    private static String generateNextPasscode(SecurIdTokenManager generator, String pin) throws SecurIDLibException
    {
        Otp otp = generator.getOtp(pin);
        if (generator.isType31Token())
        {
            return pin + otp.getOtp();
        }
        else
        {
            return otp.getOtp();
        }
    }

    /**
     * Returns the value stored under the id of the first requirement whose credential type is
     * "pin", or null if there is none. buildRequirements gives the passcode field that type.
     */
    private static String readPinValue(CredentialMap credentials, GenericFormsRequirement[] requirements)
    {
        for (GenericFormsRequirement requirement : requirements)
        {
            if (GenericFormsRequirementUtils.hasCredentialType(requirement, "pin"))
            {
                return credentials.findSingleValue(requirement.credential.id);
            }
        }
        return null;
    }

    /**
     * SUCCESS and SECURIDLIB_EXCEPTION both fall through to the generic unknown-error text.
     */
    private String getErrorMessage(PasscodeGenerationResult generationResult)
    {
        String message;
        Resources resources = context.getResources();
        switch (generationResult)
        {
            case INVALID_PIN:
                message = resources.getString(R.string.strRSAInvalidPinErr);
                break;

            case INVALID_PIN_LENGTH:
                message = resources.getString(R.string.strRSAInvalidPinLengthErr);
                break;

            case INVALID_PARAMETER:
                message = resources.getString(R.string.strRSAInvalidParameterErr);
                break;

            case EXPIRED_TOKEN:
                message = resources.getString(R.string.strRSAExpiredTokenErr);
                break;

            case SECURIDLIB_EXCEPTION:
            case SUCCESS:
            default:
                message = resources.getString(R.string.strRSAUnknownErr);
                break;
        }
        return message;
    }

    private boolean hasPin() { return pin != null; }

    private boolean canGenerate()
    {
        return hasPin() && isGeneratorReady();
    }

    /**
     * An error row is a requirement with no credential id and an "error" label, which matches the
     * rows that buildRequirements inserts.
     */
    private static boolean isErrorRequirement(GenericFormsRequirement requirement)
    {
        return TextUtils.isEmpty(requirement.credential.id) && "error".equals(requirement.label.type);
    }

    private boolean isGeneratorReady()
    {
        return softTokenEnabled && generator != null && generator.hasTokens();
    }

    /**
     * Builds the form to show from the requirements with existing error rows scrubbed out, setting
     * fields on each passcode requirement so that it prompts for the RSA PIN.
     */
    private GenericFormsRequirement[] buildRequirements()
    {
        ArrayList<GenericFormsRequirement> requirementList = new ArrayList<>();
        boolean errorInserted = false;
        GenericFormsRequirement errorRequirement = null;
        GenericFormsRequirement[] code = GenericFormsRequirementUtils.ScrubErrorRequirements(requirements);
        for (GenericFormsRequirement requirement : code)
        {
            if (GenericFormsRequirementUtils.isPasscodeRequirement(requirement))
            {
                errorRequirement = requirement;
                errorRequirement.credential.type = "pin";
                errorRequirement.label.text = context.getResources().getString(R.string.hintRSAPin);
                errorRequirement.input.assistiveText = null;
            }
            requirementList.add(requirement);
        }

        // An error row is added only when a passcode field exists and the last generation failed.
        // For [username, passcode] with INVALID_PIN, the result is [error, username,
        // passcode-as-PIN].
        if (errorRequirement != null && generationResult != PasscodeGenerationResult.SUCCESS)
        {
            // From here errorRequirement refers to a new message-only row, with credential type
            // "none" and no input.
            errorRequirement = new GenericFormsRequirement();
            errorRequirement.credential = new GenericFormsCredential();
            errorRequirement.credential.type = "none";
            errorRequirement.credential.id = null;

            errorRequirement.input = null;

            errorRequirement.label = new GenericFormsLabel();
            errorRequirement.label.type = "error";
            errorRequirement.label.text = getErrorMessage(generationResult);

            ArrayList<GenericFormsRequirement> newReqList = new ArrayList<>();
            for (GenericFormsRequirement req : requirementList)
            {
                // Error rows are dropped so that a form shown again after repeated failures
                // carries only the newest message.
                if (isErrorRequirement(req))
                    continue;

                // The message goes just before the first requirement that isInputRequirement
                // accepts.
                if (!errorInserted && GenericFormsRequirementUtils.isInputRequirement(req))
                {
                    newReqList.add(errorRequirement);
                    errorInserted = true;
                }
                newReqList.add(req);
            }

            requirementList = newReqList;
        }

        return requirementList.toArray(new GenericFormsRequirement[requirementList.size()]);
    }

    /**
     * For each passcode field, replaces the PIN the user typed under its credential id with the
     * generated passcode. The result is reset first, so a null PIN counts as success with nothing
     * changed.
     */
    private void submitPin(CredentialMap forms)
    {
        generationResult = PasscodeGenerationResult.SUCCESS;

        if (pin == null)
            return;

        for (GenericFormsRequirement requirement : requirements)
        {
            if (GenericFormsRequirementUtils.isPasscodeRequirement(requirement))
            {
                try
                {
                    // The key is removed before generation, so if generation throws, the field is
                    // left empty instead of sending the PIN as a passcode.
                    forms.removeKey(requirement.credential.id);
                    String newToken = generateNextPasscode(generator, pin);
                    forms.putValue(requirement.credential.id, newToken);
                    AnalyticsTracker.getInstance().trackEvent("RSA_Feature", "RSA_Token_Generation", "RSA_Pin_Submit");
                }
                catch (InvalidPinException e)
                {
                    generationResult = PasscodeGenerationResult.INVALID_PIN;
                }
                catch (InvalidPinLengthException e)
                {
                    generationResult = PasscodeGenerationResult.INVALID_PIN_LENGTH;
                }
                catch (InvalidParameterException e)
                {
                    generationResult = PasscodeGenerationResult.INVALID_PARAMETER;
                }
                catch (ExpiredTokenException e)
                {
                    generationResult = PasscodeGenerationResult.EXPIRED_TOKEN;
                }
                catch (SecurIDLibException | IndexOutOfBoundsException e)
                {
                    generationResult = PasscodeGenerationResult.SECURIDLIB_EXCEPTION;
                }
                catch (Exception e)
                {
                    generationResult = PasscodeGenerationResult.SECURIDLIB_EXCEPTION;
                    AppLog.error("AMSoftTokenHelper", "Failed to get code from generator: " + e.getMessage());
                    AppLog.error("AMSoftTokenHelper", AppLog.getStackTrace(e));
                }
            }
        }
    }

    private void setPin(String pin)
    {
        this.pin = pin;
    }

    /**
     * Outside the next-passcode step of a required form, the PIN is re-read from the passcode
     * field of formsSession.
     */
    private void fillNextPin()
    {
        if (!canGenerate() || formsSession == null)
            return;

        if (otpRequired && !nextTokenMode)
        {
            GenericFormsRequirement currPinRequirement = GenericFormsRequirementUtils.findPasscodeRequirement(requirements);
            if (currPinRequirement != null)
                setPin(formsSession.findSingleValue(currPinRequirement.credential.id));
        }
    }

    public void clearPin()
    {
        pin = null;
    }

    public boolean hasGenerationError()
    {
        // Generation errors count only when this helper took over the passcode field.
        return rsaRequired && (generationResult != PasscodeGenerationResult.SUCCESS);
    }

    /**
     * Returns null when the form has no soft-token role, and otherwise a freshly built copy on
     * every call.
     */
    public GenericFormsRequirement[] getRequirements()
    {
        if (rsaRequired)
        {
            return buildRequirements();
        }
        return null;
    }

    /**
     * Returns null without a PIN, a ready generator or the next-passcode step, and also when any
     * exception occurs, including a missing passcode requirement.
     */
    public CredentialMap getNextTokenForms()
    {
        if (!canGenerate())
            return null;

        if (!nextTokenMode)
            return null;

        try
        {
            CredentialMap forms = new CredentialMap();

            GenericFormsRequirement currPinRequirement = GenericFormsRequirementUtils.findPasscodeRequirement(requirements);
            GenericFormsRequirement nextPinRequirement = GenericFormsRequirementUtils.findNextPasscodeRequirement(requirements);

            String newToken = generatePasscode(generator, pin);
            forms.putValue(currPinRequirement.credential.id, newToken);
            // The next passcode field is filled with its own credential id, not with a generated
            // code.
            forms.putValue(nextPinRequirement.credential.id, nextPinRequirement.credential.id);

            return forms;
        }
        catch (Exception e)
        {
            AppLog.error("AMSoftTokenHelper", "Could not get the next due to: " + e);
            AppLog.error("AMSoftTokenHelper", AppLog.getStackTrace(e));
        }

        return null;
    }

    public boolean isRsaRequired()
    {
        return rsaRequired;
    }

    /**
     * Order matters here. rsaRequired depends on the new requirements, and nextTokenMode must be
     * computed after otpRequired, which isNextTokenRequired reads. Clearing formsSession means
     * stale answers are not reused with the new requirements.
     */
    public void initialize(GenericFormsConfig config)
    {
        formsSession = null;

        requirements = config.getRequirements();
        rsaRequired = isTokenAvailable();
        generationResult = PasscodeGenerationResult.SUCCESS;
        otpRequired = config.isRequired();
        nextTokenMode = isNextTokenRequired(requirements);
    }

    /**
     * If no generator is ready, the map is left untouched and formsSession keeps its previous
     * value.
     */
    public void fillForms(CredentialMap forms)
    {
        generationResult = PasscodeGenerationResult.SUCCESS;

        if (!isGeneratorReady())
            return;

        formsSession = forms;

        if (isRsaRequired())
        {
            // getRequirements relabels the passcode field as "pin", so readPinValue finds the PIN
            // under the passcode credential id.
            setPin(readPinValue(formsSession, getRequirements()));
        }

        fillNextPin();

        // Runs even when rsaRequired is false. submitPin then does nothing unless a PIN was kept
        // from an earlier call.
        submitPin(forms);
    }

    /**
     * Each failure value corresponds to a SecurID library exception caught in submitPin and maps
     * to a message in getErrorMessage.
     */
    enum PasscodeGenerationResult
    {
        SUCCESS,
        SECURIDLIB_EXCEPTION,
        INVALID_PIN,
        INVALID_PIN_LENGTH,
        INVALID_PARAMETER,
        EXPIRED_TOKEN
    }
}
