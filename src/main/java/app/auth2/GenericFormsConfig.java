/*
 * Holds a generic forms setup fixed at construction: the requirement array (stored as given, not
 * copied), a title, and whether the form is required.
 */
package app.auth2;

import com.pelvaro.auth.genericforms.GenericFormsRequirement;

public class GenericFormsConfig {
    private final GenericFormsRequirement[] requirements;
    private final boolean required;
    private final String title;

    public GenericFormsConfig(GenericFormsRequirement[] requirements, String title, boolean required) {
        this.requirements = requirements;
        this.title = title;
        this.required = required;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isRequired() {
        return this.required;
    }

    public GenericFormsRequirement[] getRequirements() {
        return this.requirements;
    }
}
