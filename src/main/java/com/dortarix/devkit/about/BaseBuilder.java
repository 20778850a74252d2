/*
 * Collects about-screen settings into a Bundle under the fixed keys AboutFragment reads: icon,
 * release flag, version name, branch, asset names, utm values and the icon-tap flag. The
 * self-referencing type parameter lets every setter return the concrete subclass, so chained calls
 * can end in subclass methods such as build or show. Subclasses read the results through getBundle
 * and getContext.
 */
package com.dortarix.devkit.about;

import android.content.Context;
import android.os.Bundle;

public class BaseBuilder<T extends BaseBuilder<T>>
{
    private final Context context;
    private Bundle bundle;

    public BaseBuilder(Context context)
    {
        this.context = context;
        // The constructor seeds defaults: release mode on, the two default asset names, and the
        // icon-tap feature enabled. Later setters override single keys.
        this.bundle = new Bundle();
        this.bundle.putBoolean("isRelease", true);
        this.bundle.putString("licensesAsset", "open_source_licenses.json");
        this.bundle.putString("attributionsAsset", "attributions.json");
        this.bundle.putBoolean("easterEgg", true);
    }

    public T setBundle(Bundle bundle)
    {
        // Replaces the whole bundle, dropping the constructor defaults and any earlier setter
        // values. Setters called afterwards write into the new bundle.
        this.bundle = bundle;
        // This unchecked cast holds as long as each subclass passes itself as T, as
        // AboutActivity.Builder and AboutFragment.Builder do.
        return (T) this;
    }

    public T setIcon(int iconResId)
    {
        bundle.putInt("iconResId", iconResId);
        return (T) this;
    }

    public T setIsRelease(boolean isRelease)
    {
        bundle.putBoolean("isRelease", isRelease);
        return (T) this;
    }

    public T setVersionName(String versionName)
    {
        bundle.putString("versionName", versionName);
        return (T) this;
    }

    public T setGitBranch(String gitBranch)
    {
        bundle.putString("gitBranch", gitBranch);
        return (T) this;
    }

    public T setLicensesAsset(String licensesAsset)
    {
        bundle.putString("licensesAsset", licensesAsset);
        return (T) this;
    }

    public T setAttributionsAsset(String attributionsAsset)
    {
        bundle.putString("attributionsAsset", attributionsAsset);
        return (T) this;
    }

    public T setUtmSource(String utmSource)
    {
        bundle.putString("utmSource", utmSource);
        return (T) this;
    }

    public T setUtmSource(int stringRes)
    {
        // The resource is resolved at once with the builder's Context, so the bundle stores the
        // text, not the resource id.
        bundle.putString("utmSource", context.getString(stringRes));
        return (T) this;
    }

    public T setUtmMedium(String utmMedium)
    {
        bundle.putString("utmMedium", utmMedium);
        return (T) this;
    }

    public T setUtmMedium(int stringRes)
    {
        bundle.putString("utmMedium", context.getString(stringRes));
        return (T) this;
    }

    public T setUtmCampaign(String utmCampaign)
    {
        bundle.putString("utmCampaign", utmCampaign);
        return (T) this;
    }

    public T setUtmCampaign(int stringRes)
    {
        bundle.putString("utmCampaign", context.getString(stringRes));
        return (T) this;
    }

    /**
     * Sets all three utm keys through the single-value setters, in the same way as the resource-id
     * overload below.
     */
    public T setUtmData(String utmSource, String utmMedium, String utmCampaign)
    {
        this.setUtmSource(utmSource);
        this.setUtmMedium(utmMedium);
        this.setUtmCampaign(utmCampaign);
        return (T) this;
    }

    public T setUtmData(int utmSourceRes, int utmMediumRes, int utmCampaignRes)
    {
        this.setUtmSource(utmSourceRes);
        this.setUtmMedium(utmMediumRes);
        this.setUtmCampaign(utmCampaignRes);
        return (T) this;
    }

    public T setEasterEgg(boolean enable)
    {
        bundle.putBoolean("easterEgg", enable);
        return (T) this;
    }

    protected Context getContext()
    {
        return context;
    }

    protected Bundle getBundle()
    {
        return bundle;
    }
}
