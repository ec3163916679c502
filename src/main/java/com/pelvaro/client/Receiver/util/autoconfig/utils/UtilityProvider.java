package com.pelvaro.client.Receiver.util.autoconfig.utils;

import android.content.Context;

import com.pelvaro.client.Receiver.util.autoconfig.payload.Configuration;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationUrl;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface UtilityProvider
{
    /**
     * The default implementation gives URL-safe Base64 without line wrapping.
     */
    String b64encode(String s);

    /**
     *
     * @param context The context such that the provider may perform the check.
     * @param userInput The input used for the request, may be null
     * @return whether periodic configuration can be scheduled, and with which input
     */
    CanSchedule canSchedulePeriodicConfig(Context context, String userInput);

    /**
     * The default implementation delegates to ConfigurationWorker.
     */
    void cancelPeriodicConfiguration();

    Optional<Configuration> fetchConfiguration(String user);

    /**
     *
     * @param user The CEM server key
     * @return The optional receiver configuration
     */
    Optional<ConfigurationRecord> fetchConfigurationRecord(String user);

    /**
     *
     * @param context The context such that the provider may perform it's work
     * @return The set of non-overridable setting keys
     */
    Set<String> getNonOverridableSettingKeys(Context context);

    boolean isDomainName(String input);

    boolean isEmail(String input);

    /**
     *
     * @param context The context within the scope of this operation
     * @param name The key for the preference to mark
     * @return true iff the preference was found and marked as modified
     */
    boolean markAsModified(Context context, String name);

    /**
     *
     * @return an inferred reference to where the configuration may be retrieved from.
     */
    List<ConfigurationUrl> parseInputForConfigurationReference(String input);

    void schedulePeriodicConfiguration(String user);

    void updatePeriodicConfigScheduleStatus(Context context, boolean enable);

    /**
     * Result of a scheduling check. Negative results carry a null userInput and a reason; positive
     * results carry the input to schedule with.
     */
    class CanSchedule
    {
        public final boolean canSchedule;
        public final String userInput;
        /**
         * Left mutable so the factory methods can fill it in after construction; it stays null for
         * yes results.
         */
        public String reason;

        private CanSchedule(boolean canSchedule, String userInput)
        {
            this.canSchedule = canSchedule;
            this.userInput = userInput;
        }

        /**
         * Also a negative result, kept distinct so callers can tell an existing schedule from an
         * invalid input by its reason.
         */
        static CanSchedule alreadyScheduled() {
            CanSchedule sorryCantSchedule = new CanSchedule(false, null);
            sorryCantSchedule.reason = "Already scheduled";
            return sorryCantSchedule;
        }

        static CanSchedule sorryCantSchedule(String reason) {
            CanSchedule sorryCantSchedule = new CanSchedule(false, null);
            sorryCantSchedule.reason = reason;
            return sorryCantSchedule;
        }

        /**
         * Public, unlike the negative factories, which can only be called from this package.
         */
        public static CanSchedule yes(String userInput) {
            return new CanSchedule(true, userInput);
        }

    }
}
