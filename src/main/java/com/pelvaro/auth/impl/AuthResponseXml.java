/*
 * Builds XML strings for an authentication response by filling fixed templates that use %s
 * placeholders. Each build*Requirement method escapes its text arguments and returns one
 * <Requirement> element. Callers join such elements and pass the result to buildResponse or
 * buildResponseWithTimeout, which insert it unescaped inside <Requirements>. All methods share the
 * static template constants, so the placeholder order in each template must match the argument
 * order in its builder.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

/**
 * This class generates the XML for authentication responses and the
 * requirements they contain.
 */
public class AuthResponseXml {

    /**
     * Fills the credential ID first and the button caption second. The label type is left empty.
     */
    public static String buildButtonRequirement(String id, String buttonText) {
        return AuthUtils.format(BUTTON_REQUIREMENT, AuthUtils.escapeXml(id), AuthUtils.escapeXml(buttonText));
    }

    /**
     * A heading is a label requirement whose label type is the literal "heading".
     */
    public static String buildHeadingRequirement(String headingText) {
        return buildLabelRequirement("heading", headingText);
    }

    /**
     * The arguments are passed in the reverse of the parameter order because LABEL_REQUIREMENT
     * takes the text first and the type second, so text lands in <Text> and type in <Type>. The
     * credential type is fixed at none and the input is empty, so the requirement only displays
     * text.
     */
    public static String buildLabelRequirement(String type, String text) {
        return AuthUtils.format(LABEL_REQUIREMENT, AuthUtils.escapeXml(text), AuthUtils.escapeXml(type));
    }

    /**
     * Passcode, password and text-credential requirements all mark their input as secret. Only the
     * credential <Type> differs between them.
     */
    public static String buildPasscodeRequirement(String id, String passcodeHintText) {
        return AuthUtils.format(PASSCODE_REQUIREMENT, AuthUtils.escapeXml(id), AuthUtils.escapeXml(passcodeHintText));
    }

    public static String buildPasswordRequirement(String id, String passwordHintText) {
        return AuthUtils.format(PASSWORD_REQUIREMENT, AuthUtils.escapeXml(id), AuthUtils.escapeXml(passwordHintText));
    }

    /**
     * Delegates with a timeout of 0, which leaves out the <Timeout> element.
     */
    public static String buildResponse(String postBack, String cancelButtonHintText, String requirements) {
        return buildResponseWithTimeout(postBack, cancelButtonHintText, requirements, 0);
    }

    /**
     * The requirements string must already be XML, such as the joined output of the
     * build*Requirement methods, because it is inserted without escaping. The escaped postBack
     * fills the <Result> element, while <PostBack> stays as the template sets it.
     */
    public static String buildResponseWithTimeout(String postBack, String cancelButtonHintText, String requirements, int timeoutInSeconds) {

        // TextUtils.isEmpty treats null and "" alike, so either one drops the <CancelButtonText>
        // element entirely rather than emitting an empty one.
        if (TextUtils.isEmpty(cancelButtonHintText)) {
            cancelButtonHintText = "";
        } else {
            cancelButtonHintText = "<CancelButtonText>" + AuthUtils.escapeXml(cancelButtonHintText) + "</CancelButtonText>";
        }

        String timeOutText = "";

        // Zero or negative timeouts leave the element out. A value of 30 yields
        // <Timeout>30</Timeout>.
        if (timeoutInSeconds > 0) {
            timeOutText = AuthUtils.format("<Timeout>%s</Timeout>", timeoutInSeconds);
        }

        return AuthUtils.format(RESPONSE_TEMPLATE, AuthUtils.escapeXml(postBack), cancelButtonHintText,
                timeOutText, requirements);
    }

    public static String buildTextCredentialRequirement(String id, String textHintText) {
        return AuthUtils.format(TEXTCREDENTIAL_REQUIREMENT, AuthUtils.escapeXml(id), AuthUtils.escapeXml(textHintText));
    }

    /**
     * The readonly flag is written as the literal true or false inside <ReadOnly>. initialUsername
     * is escaped and placed in <InitialValue>.
     */
    public static String buildUsernameRequirement(String id, String usernameHintText, String initialUsername, boolean readonly) {

        //
        // Sample message:
        // <Requirement>
        // <Credential>
        // <ID>5449208770458892371</ID>
        // <Type>username</Type>
        // </Credential>
        // <Label>
        // <Text>User name</Text>
        // <Type>plain</Type>
        // </Label>
        // <Input>
        // <Text>
        // <InitialValue>(initial user name)</InitialValue>
        // <ReadOnly>false</ReadOnly>
        // </Text>
        // </Input>
        // </Requirement>

        return AuthUtils.format(USERNAME_REQUIREMENT,
                AuthUtils.escapeXml(id),
                AuthUtils.escapeXml(usernameHintText),
                AuthUtils.escapeXml(initialUsername),
                readonly ? "true" : "false");
    }

    /**
     * Takes four placeholders in this order: the result value, the optional cancel-text element,
     * the optional timeout element, then the raw requirements list.
     */
    private static final String RESPONSE_TEMPLATE =
        "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
        "<AuthenticateResponse xmlns=\"http://pelvaro.com/authentication/response/1\">" +
        "<Status>success</Status>" +
        "<Result>%s</Result>" +
        "<StateContext />" +
        "<AuthenticationRequirements>" +
        "<PostBack>/dummy</PostBack>" +
        "%s" +  // cancel hint
        "%s" +  //timeout
        "<Requirements>" +
        "%s" +  // Requirements list goes here
        "</Requirements>" +
        "</AuthenticationRequirements>" +
        "</AuthenticateResponse>";

    private static final String LABEL_REQUIREMENT =
        "<Requirement>" +
        "<Credential>" +
        "<Type>none</Type>" +
        "</Credential>" +
        "<Label>" +
        "<Text>%s</Text>" +
        "<Type>%s</Type>" +
        "</Label>" +
        "<Input />" +
        "</Requirement>";

    /**
     * Unlike the other requirement templates, the label has an empty <Type/> and no <Text>, so the
     * caption appears only in <Button>.
     */
    private static final String BUTTON_REQUIREMENT =
        "<Requirement>" +
        "<Credential>" +
        "<ID>%s</ID>" +
        "<Type>none</Type>" +
        "</Credential>" +
        "<Label>" +
        "<Type/>" +
        "</Label>" +
        "<Input>" +
        "<Button>%s</Button>" +
        "</Input>" +
        "</Requirement>";

    /**
     * Same shape as PASSWORD_REQUIREMENT and PASSCODE_REQUIREMENT except for the credential type.
     */
    private static final String TEXTCREDENTIAL_REQUIREMENT =
        "<Requirement>" +
        "<Credential>" +
        "<ID>%s</ID>" +
        "<Type>textcredential</Type>" +
        "</Credential>" +
        "<Label>" +
        "<Text>%s</Text>" +
        "<Type>plain</Type>" +
        "</Label>" +
        "<Input>" +
        "<Text>" +
        "<Secret>true</Secret>" +
        "</Text>" +
        "</Input>" +
        "</Requirement>";

    private static final String PASSWORD_REQUIREMENT =
        "<Requirement>" +
        "<Credential>" +
        "<ID>%s</ID>" +
        "<Type>password</Type>" +
        "</Credential>" +
        "<Label>" +
        "<Text>%s</Text>" +
        "<Type>plain</Type>" +
        "</Label>" +
        "<Input>" +
        "<Text>" +
        "<Secret>true</Secret>" +
        "</Text>" +
        "</Input>" +
        "</Requirement>";

    private static final String PASSCODE_REQUIREMENT =
        "<Requirement>" +
        "<Credential>" +
        "<ID>%s</ID>" +
        "<Type>passcode</Type>" +
        "</Credential>" +
        "<Label>" +
        "<Text>%s</Text>" +
        "<Type>plain</Type>" +
        "</Label>" +
        "<Input>" +
        "<Text>" +
        "<Secret>true</Secret>" +
        "</Text>" +
        "</Input>" +
        "</Requirement>";

    /**
     * Apart from RESPONSE_TEMPLATE, this is the only template with four placeholders: ID, label
     * text, initial value and read-only flag.
     */
    private static final String USERNAME_REQUIREMENT =
        "<Requirement>" +
        "<Credential>" +
        "<ID>%s</ID>" +
        "<Type>username</Type>" +
        "</Credential>" +
        "<Label>" +
        "<Text>%s</Text>" +
        "<Type>plain</Type>" +
        "</Label>" +
        "<Input>" +
        "<Text>" +
        "<InitialValue>%s</InitialValue>" +
        "<ReadOnly>%s</ReadOnly>" +
        "</Text>" +
        "</Input>" +
        "</Requirement>";
}
