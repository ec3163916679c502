/*
 * Defines a shared String-typed event key built with an explicit queue name.
 */
package events;

public class PolicyEvents {
    public static final EventKey<String> MANAGE_POLICY_STORE_ADDED = EventKey.builder(String.class)
            .setQueueName("manage_policy_store_added")
            .build();
}
