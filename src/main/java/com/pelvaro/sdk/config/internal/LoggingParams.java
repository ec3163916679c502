package com.pelvaro.sdk.config.internal;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.sdk.apputils.api.AppUtils;
import com.pelvaro.sdk.apputils.model.ExtJsonObject;
import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains logging parameters. Persists logging parameters using SecureStorage APIs.
 */
public class LoggingParams implements ExtJsonObject.IObjectWriter {

    public static final ExtJsonObject.IObjectCreator<LoggingParams> CREATOR = bytes -> fromBytes(bytes);

    /**
     * Outputs log entries to file. {@value}.
     */
    public static final int FILE = 0x01;

    /**
     * Outputs log entries to console. {@value}.
     */
    public static final int CONSOLE = 0x02;

    public static final String KEY_LOGGING_PARAMS = "LoggingParams";

    private static LoggingParams instance;

    private static final Logger logger = Logger.getLogger("LoggingParams");

    private boolean bReset;

    private boolean bDisabled;

    private int level = 4;

    /**
     * Evaluates to FILE only; an empty or null policy would instead give CONSOLE | FILE.
     */
    private int mode = parseMode("file");

    private int maxFiles = 4;

    private int maxFileSize = 2;

    public LoggingParams() {
        super();
    }

    /**
     * Any field missing from the JSON becomes false or 0 through optBoolean/optInt, not the field
     * defaults above, and a parse failure leaves all field defaults in place with only a log
     * entry.
     */
    public LoggingParams(String s) {
        super();
        try {
            JSONObject jsonObject = new ExtJsonObject(s);

            this.bReset = jsonObject.optBoolean("bReset");
            this.bDisabled = jsonObject.optBoolean("bDisabled");
            // A stored object without "level" yields 0 here rather than 4.
            this.level = jsonObject.optInt("level");
            this.mode = jsonObject.optInt("mode");
            this.maxFiles = jsonObject.optInt("maxFiles");
            this.maxFileSize = jsonObject.optInt("maxFileSize");

        } catch (JSONException e) {
            logger.critical("JSONException thrown parsing LoggingParams", e);
        }
    }

    /**
     * Parses the policy value into the mode value.
     *
     * @param policy The output policy value.
     * @return int
     */
    private static int parseMode(String policy) {
        int mode;

        // Null or empty policy enables both outputs; a non-empty value naming neither output
        // yields 0, meaning no output.
        if (!TextUtils.isEmpty(policy)) {
            mode = 0;
            // Matching is case-insensitive substring search, so "File,Console" gives FILE |
            // CONSOLE = 3.
            policy = policy.toLowerCase();
            if (policy.contains("console")) {
                mode |= CONSOLE;
            }
            if (policy.contains("file")) {
                mode |= FILE;
            }
        } else {
            mode = CONSOLE | FILE;
        }
        return mode;
    }
    /**
     * Static creator method for JsonObject.
     *
     * @param data Serialized JSON bytes.
     * @return LoggingParams
     * @throws JSONException
     * @throws IOException
     */
    private static LoggingParams fromBytes(byte[] data) throws JSONException, IOException {
        // Decodes with the platform default charset, which must match what the writer used.
        String jsonString = new String(data);
        return new LoggingParams(jsonString);
    }

    /**
     * Deletes the stored logging parameters.
     *
     * @param context Application context.
     * @return true if deleted, false otherwise.
     */
    public static boolean delete(Context context) {

        logger.enter("delete");

        // If app is wrapped, delete the MDX parameters first
        if (AppUtils.isWrapped(context)) {
            // The MDX preferences are cleared before the secure-storage copy; the returned value
            // reflects only the secure-storage delete.
            MdxLoggerHelper.deleteLoggingParams(context);
        }

        return SecureStorageAPI.getInstance().deleteData(context, LoggingParams.KEY_LOGGING_PARAMS, Context.MODE_PRIVATE);
    }

    /**
     * Deletes the stored logging parameters and discards the global instance. The next time {@link LoggingParams#getInstance}
     * is called, a new instance will be constructed using the current policy values.
     *
     * @param context Application context.
     */
    public static synchronized void discardInstance(Context context) {
        // Synchronized like getInstance, so a concurrent getInstance sees either the old instance
        // or a new one built after the stored data is deleted.
        delete(context);
        LoggingParams.instance = null;
    }

    /**
     * Gets the instance of LoggingParams. If the instance does not exist, but stored data does, the stored data will be used.
     * If no stored data exists, a new instance will be created using the current policy values.
     *
     * @param context Application context.
     * @return LoggingParams instance.
     */
    public static synchronized LoggingParams getInstance(Context context) {
        if (LoggingParams.instance == null) {
            // Stored data wins over policies; policies are applied only when nothing is stored.
            LoggingParams.instance = LoggingParams.load(context);
            if (LoggingParams.instance == null) {
                LoggingParams.instance = new LoggingParams();
                // A null Policies is ignored by updateFromPolicies, leaving the field defaults.
                LoggingParams.instance.updateFromPolicies(ConfigAPI.getInstance().getPolicies(context));
                logger.detail("Using new " + LoggingParams.instance.toString());
            } else {
                logger.detail("Using cached " + LoggingParams.instance.toString());
            }
        } else {
            logger.detail("Using current " + LoggingParams.instance.toString());
        }
        return LoggingParams.instance;
    }

    /**
     * Loads (deserializes) logging parameters from storage.
     *
     * @param context Application context.
     * @return LoggingParams Deserialized LoggingParams instance.
     */
    public static LoggingParams load(Context context) {

        logger.enter("load");

        LoggingParams loggingParams = SecureStorageAPI.getInstance().<LoggingParams>getJsonObject(context, CREATOR, LoggingParams.KEY_LOGGING_PARAMS, Context.MODE_PRIVATE);

        // If app is wrapped, override loaded values with the MDX ones
        if (AppUtils.isWrapped(context)) {
            // MDX values override the stored ones key by key; if nothing was stored, loggingParams
            // is null and the helper leaves it untouched.
            MdxLoggerHelper.loadLoggingParams(context, loggingParams);
        }

        return loggingParams;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof LoggingParams)) {
            return false;
        }
        LoggingParams test = (LoggingParams) obj;

        // bReset and bDisabled take part in equality and hashing but are omitted from toString.
        if (Objects.equals(this.bReset, test.bReset) &&
                Objects.equals(this.bDisabled, test.bDisabled) &&
                Objects.equals(this.level, test.level) &&
                Objects.equals(this.mode, test.mode) &&
                Objects.equals(this.maxFiles, test.maxFiles) &&
                Objects.equals(this.maxFileSize, test.maxFileSize)) {
            return true;
        } else {
            return false;
        }

    }

    public int getLevel() {
        return this.level;
    }

    public int getMaxFileSize() {
        return this.maxFileSize;
    }

    public int getMaxFiles() {
        return this.maxFiles;
    }

    public int getMode() {
        return this.mode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(bReset,
                bDisabled,
                level,
                mode,
                maxFiles,
                maxFileSize);
    }

    public boolean isBDisabled() {
        return this.bDisabled;
    }

    public boolean isBReset() {
        return this.bReset;
    }

    /**
     * Saves (serializes) logging parameters.
     *
     * @param context The application context.
     * @return true if saved, false otherwise.
     */
    public boolean save(Context context) {

        logger.enter("save", this.toString());

        // If app is wrapped, save parameters
        if (AppUtils.isWrapped(context)) {
            // Writes MDX preferences first; the returned value reflects only the secure-storage
            // write.
            MdxLoggerHelper.saveLoggingParams(context, this);
        }

        return SecureStorageAPI.getInstance().putJsonObject(context, LoggingParams.KEY_LOGGING_PARAMS, this, Context.MODE_PRIVATE);
    }

    public void setBDisabled(boolean bDisabled) {
        this.bDisabled = bDisabled;
    }

    public void setBReset(boolean bReset) {
        this.bReset = bReset;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setMaxFiles(int maxFiles) {
        this.maxFiles = maxFiles;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Writes this instance as a JSON object.
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new ExtJsonObject();
        jsonObject.put("bReset", this.bReset);
        jsonObject.put("bDisabled", this.bDisabled);
        jsonObject.put("level", this.level);
        jsonObject.put("mode", this.mode);
        jsonObject.put("maxFiles", this.maxFiles);
        jsonObject.put("maxFileSize", this.maxFileSize);
        return jsonObject;
    }

    @Override
    public String toString() {
        return "LoggingParams={" +
                "level=" + this.level +
                ", mode=" + this.mode +
                ", max=" + this.maxFiles +
                ", maxSize=" + this.maxFileSize +
                '}';
    }

    /**
     * Updates properties from the provided policies.
     *
     * @param policies The policies to use for configuration.
     */
    public void updateFromPolicies(Policies policies) {
        // Only keys present in the policy map are applied; absent keys keep the current values.
        if (policies != null) {
            if (policies.getPoliciesHashMap().containsKey("DefaultLoggerLevel")) {
                setLevel(policies.getPolicyValueAsInt("DefaultLoggerLevel"));
            }
            if (policies.getPoliciesHashMap().containsKey("DefaultLoggerOutput")) {
                // Goes through parseMode, so an empty policy string enables both console and file.
                setMode(parseMode(policies.getPolicyValue("DefaultLoggerOutput")));
            }
            if (policies.getPoliciesHashMap().containsKey("MaxLogFiles")) {
                setMaxFiles(policies.getPolicyValueAsInt("MaxLogFiles"));
            }
            if (policies.getPoliciesHashMap().containsKey("MaxLogFileSize")) {
                setMaxFileSize(policies.getPolicyValueAsInt("MaxLogFileSize"));
            }
        }
    }

}
