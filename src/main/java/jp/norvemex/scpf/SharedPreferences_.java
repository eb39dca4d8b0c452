/*
 * Wraps one private Android preferences file, named "SharedPreferences", in typed accessors built
 * on the AndroidAnnotations helpers. Each reader method on the outer class returns a field bound
 * to a key and a default. edit() returns an editor whose methods return chainable editor fields
 * for the same keys, so several values can be put in one chain and then applied together. A reader
 * and its editor counterpart must use the same key string character for character, or a write
 * lands under a key that no reader looks at.
 */
package jp.norvemex.scpf;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class SharedPreferences_
    extends SharedPreferencesHelper
{


    /**
     * The name is fixed, so every instance built from any Context of this app reads and writes the
     * same file. MODE_PRIVATE limits access to this app.
     */
    public SharedPreferences_(Context context) {
        super(context.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE));
    }


    /**
     * The self-referencing type parameter makes each field's put or remove return this editor, so
     * calls can be chained, e.g. edit().appId().put(a).appKey().put(b).apply().
     */
    public static final class SharedPreferencesEditor_
        extends EditorHelper<SharedPreferences_.SharedPreferencesEditor_>
    {

        /**
         * Package-private, so outside code gets an editor only through edit().
         */
        SharedPreferencesEditor_(android.content.SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> registrationKey() {
            return stringField("registrationKey");
        }

        public StringPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> appId() {
            return stringField("appId");
        }

        /**
         * The only int key; its reader below defaults to Integer.MIN_VALUE.
         */
        public IntPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> appVersion() {
            return intField("appVersion");
        }

        public StringPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> appKey() {
            return stringField("appKey");
        }

        public StringPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> defaultLaunchActivity() {
            return stringField("defaultLaunchActivity");
        }

        public BooleanPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> checkSSLCert() {
            return booleanField("checkSSLCert");
        }

        public StringPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> baseUrl() {
            return stringField("baseUrl");
        }

        public StringPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> appVersionName() {
            return stringField("appVersionName");
        }

        public StringPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> gcmSenderId() {
            return stringField("gcmSenderId");
        }

        public StringPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> checkedMaintenanceId() {
            return stringField("checkedMaintenanceId");
        }

        public StringPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> checkedCampaignId() {
            return stringField("checkedCampaignId");
        }

        public StringPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> checkedVersionId() {
            return stringField("checkedVersionId");
        }

        public StringPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> showedOptinId() {
            return stringField("showedOptinId");
        }

        public StringPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> agreedOptinId() {
            return stringField("agreedOptinId");
        }

        public StringPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> agreedOptinArray() {
            return stringField("agreedOptinArray");
        }

        public StringPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> showedOptinArray() {
            return stringField("showedOptinArray");
        }

        public StringPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> lastModifiedVersion() {
            return stringField("lastModifiedVersion");
        }

        public BooleanPrefEditorField<SharedPreferences_.SharedPreferencesEditor_> isAgreeTOS() {
            return booleanField("isAgreeTOS");
        }

    }

    /**
     * Each call builds a new editor object over the same underlying preferences.
     */
    public SharedPreferencesEditor_ edit() {
        return new SharedPreferencesEditor_(getSharedPreferences());
    }

    /**
     * The empty-string default means an absent key and a stored empty string read the same through
     * get(); exists() on the field tells them apart.
     */
    public StringPrefField registrationKey() {
        return stringField("registrationKey", "");
    }

    public StringPrefField appId() {
        return stringField("appId", "");
    }

    /**
     * Reads Integer.MIN_VALUE when nothing was stored, so a check such as stored < current is true
     * for every real version code on first run.
     */
    public IntPrefField appVersion() {
        return intField("appVersion", Integer.MIN_VALUE);
    }

    public StringPrefField appKey() {
        return stringField("appKey", "");
    }

    public StringPrefField defaultLaunchActivity() {
        return stringField("defaultLaunchActivity", "");
    }

    /**
     * An unset key reads false.
     */
    public BooleanPrefField checkSSLCert() {
        return booleanField("checkSSLCert", false);
    }

    /**
     * baseUrl and gcmSenderId are the only string keys with a non-empty default, so get() on them
     * is not empty until something is written.
     */
    public StringPrefField baseUrl() {
        return stringField("baseUrl", "https://203.0.113.10");
    }

    public StringPrefField appVersionName() {
        return stringField("appVersionName", "");
    }

    public StringPrefField gcmSenderId() {
        return stringField("gcmSenderId", "YOUR_GCM_SENDER_ID");
    }

    public StringPrefField checkedMaintenanceId() {
        return stringField("checkedMaintenanceId", "");
    }

    public StringPrefField checkedCampaignId() {
        return stringField("checkedCampaignId", "");
    }

    public StringPrefField checkedVersionId() {
        return stringField("checkedVersionId", "");
    }

    public StringPrefField showedOptinId() {
        return stringField("showedOptinId", "");
    }

    public StringPrefField agreedOptinId() {
        return stringField("agreedOptinId", "");
    }

    /**
     * Stored as a single string, so any list structure is encoded and decoded by callers.
     */
    public StringPrefField agreedOptinArray() {
        return stringField("agreedOptinArray", "");
    }

    public StringPrefField showedOptinArray() {
        return stringField("showedOptinArray", "");
    }

    public StringPrefField lastModifiedVersion() {
        return stringField("lastModifiedVersion", "");
    }

    /**
     * False until written, so a fresh install reads as not having agreed.
     */
    public BooleanPrefField isAgreeTOS() {
        return booleanField("isAgreeTOS", false);
    }

}
