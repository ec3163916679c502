/*
 * Extends a prompt response with an optional string map and renders it as text, masking each value
 * whose key contains "pass" or "pin" in any letter case.
 */
package app.storeflow;

import com.pelvaro.client.Receiver.params.PromptParams;

import java.util.Locale;
import java.util.Map;

public class MaskedPromptResponse extends PromptResponseBase{
    /**
     * Null until setValues is called; toString treats null like an empty map.
     */
    private Map<String, String> values;

    public MaskedPromptResponse(final PromptParams.PromptResponseType responseType,
                                final Exception exception) {
        super(responseType, exception);
    }

    public Map<String, String> getValues() {
        return this.values;
    }

    public void setValues(final Map<String, String> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(super.toString());
        // With no entries, the output is just the base text, with no map section.
        if (this.values != null && !this.values.isEmpty()) {
            sb.append("\n");
            sb.append(" Map={\n");
            for (Map.Entry<String, String> entry : this.values.entrySet()) {
                String value = entry.getValue();
                // Matching is by substring, so key "UserPIN" with value "1234" prints as "****",
                // and a key such as "spinner" is masked too.
                if (entry.getKey().toLowerCase(Locale.ROOT).contains("pass")
                        || entry.getKey().toLowerCase(Locale.ROOT).contains("pin")) {
                    // mask secrets in the output only, the stored values stay untouched
                    final StringBuilder hiddenValue = new StringBuilder(entry.getValue().length());
                    for (int loop = 0; loop < entry.getValue().length(); loop++) {
                        hiddenValue.append('*');
                    }
                    value = hiddenValue.toString();
                }
                // Each entry is printed on its own line as key:value.
                sb.append(entry.getKey()).append(":").append(value).append("\n");
            }
            sb.append("}");
        }
        return sb.toString();
    }
}
