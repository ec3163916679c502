package com.pelvaro.sdk.appcore.implementation;

/**
 * Container class to hold information about the Enterprise profile
 */
public class EnterpriseProfileInfo {
    /** The appropriate ProfileType */
    private ProfileType profileType;

    /** package name of the active admin, "" for Personal profiles */
    private String packageName;

    /**
     *
     * Constructor
     * @param profileType the {@link ProfileType}
     * @param packageName String containing the package name
     */
    public EnterpriseProfileInfo(ProfileType profileType, String packageName) {
        this.profileType = profileType;
        this.packageName = packageName;
    }

    /**
     * @return The {@link ProfileType}
     */
    public ProfileType getProfileType() {
        return profileType;
    }
}
