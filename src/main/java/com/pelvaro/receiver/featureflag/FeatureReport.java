/*
 * Builds a nested Bundle that describes a report source and renders it as JSON-like text. The
 * constructor stores the source's name under "key", and also under "name" when it is non-empty. It
 * then lets the source fill a separate custom Bundle, which is nested under "custom". toString
 * walks this tree recursively through appendBundleJson.
 */
package com.pelvaro.receiver.featureflag;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

public class FeatureReport {
    private Bundle data = new Bundle();
    private Bundle customData = new Bundle();

    public interface FeatureReportSource {
        void populateCustomData(Context context, Bundle bundle);

        String getName();
    }

    public FeatureReport(Context context, FeatureReportSource source) {
        data.putString("key", source.getName());
        String name = source.getName();
        if (!TextUtils.isEmpty(name)) {
            data.putString("name", name);
        }
        // The source fills customData before it is attached, so the "custom" entry carries
        // whatever populateCustomData put there.
        source.populateCustomData(context, customData);
        data.putBundle("custom", customData);
    }

    /**
     * Writes one bundle as {"k": v, ...}, recursing into nested bundles and quoting only String
     * values. Other values use string concatenation, so a null value prints as null. Entries after
     * the first are preceded by a comma and a newline, and they follow the bundle's keySet order.
     */
    private static void appendBundleJson(StringBuilder sb, Bundle bundle) {
        sb.append('{');
        boolean separatorNeeded = false;
        for (String next : bundle.keySet()) {
            if (separatorNeeded) {
                sb.append(",\n");
            }
            sb.append('\"');
            sb.append(next);
            sb.append("\": ");
            Object value = bundle.get(next);
            if (value instanceof Bundle) {
                appendBundleJson(sb, (Bundle) value);
            } else if (value instanceof String) {
                sb.append("\"");
                sb.append(bundle.get(next));
                sb.append("\"");
            } else {
                sb.append(bundle.get(next));
            }
            separatorNeeded = true;
        }
        sb.append('}');
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendBundleJson(sb, data);
        return sb.toString();
    }
}
