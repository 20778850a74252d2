/*
 * Builds an about screen from its argument bundle: an icon, a version line, link buttons, and a
 * text block. The text block is assembled from string resources and two optional JSON assets
 * listing dependency licenses and attributions. Link buttons open their address in a viewer with
 * utm_source, utm_medium and utm_campaign query parameters, taken from the arguments or from the
 * field defaults. When enabled, tapping the icon seven times within a short window swaps its
 * image. The nested Builder creates the fragment with BaseBuilder's bundle as its arguments.
 */
package com.dortarix.devkit.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends Fragment
{

    /**
     * These defaults apply when the arguments carry no utm values. onCreateView replaces them from
     * the arguments before any button can call openUrl.
     */
    private String utmSource = "MaxGoApps";
    private String utmMedium = "Referral";
    private String utmCampaign = "MaxGo_Outbound";
    /**
     * count and startMillis track the taps in the current icon-tap window and the time that window
     * began.
     */
    private int count = 0;
    private long startMillis = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_devkit_about, container, false);
        Bundle arguments = getArguments();
        if (arguments == null)
        {
            throw new RuntimeException("No extras provided to AboutActivity! Use the builder to create extras");
        }

        utmSource = arguments.getString("utmSource", utmSource);
        utmMedium = arguments.getString("utmMedium", utmMedium);
        utmCampaign = arguments.getString("utmCampaign", utmCampaign);
        ImageView icon = view.findViewById(R.id.imageViewIcon);
        // getInt yields 0 when no icon was set on the builder.
        icon.setImageResource(arguments.getInt("iconResId"));
        if (arguments.getBoolean("easterEgg"))
        {
            icon.setOnClickListener(v -> {
                long currentTimeMillis = System.currentTimeMillis();
                // A new window starts on the first tap, or once more than 3000 ms have passed
                // since the window began, not since the last tap. Example: taps at 0, 500 and 2900
                // ms raise count to 3, and a tap at 3100 ms resets it to 1.
                if (startMillis == 0 || currentTimeMillis - startMillis > 3000)
                {
                    startMillis = currentTimeMillis;
                    count = 1;
                }
                else
                {
                    count += 1;
                }
                // Only the seventh tap swaps the image. Further taps in the same window push count
                // past 7 and change nothing.
                if (count == 7)
                {
                    ((ImageView) requireView().findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.ic_strawberry_color_48dp);
                }
            });
        }
        // Each button goes through openUrl, so every link carries the current utm values.
        view.findViewById(R.id.buttonWeb).setOnClickListener((v) -> openUrl("https://www.vendor.example"));
        view.findViewById(R.id.buttonYoutube).setOnClickListener((v) -> openUrl("https://www.youtube.com/user/examplevendor"));
        view.findViewById(R.id.buttonLinkedin).setOnClickListener((v) -> openUrl("https://www.linkedin.com/company/examplevendor"));
        view.findViewById(R.id.buttonTwitter).setOnClickListener((v) -> openUrl("https://twitter.com/ExampleVendor"));
        view.findViewById(R.id.buttonInstagram).setOnClickListener((v) -> openUrl("https://www.instagram.com/examplevendor/"));
        view.findViewById(R.id.buttonMaxGo).setOnClickListener((v) -> openUrl("https://www.product.example"));

        String versionName = arguments.getString("versionName", "");

        TextView textViewVersion = view.findViewById(R.id.textViewVersion);
        // Release builds show "v" plus the full name, for example "v1.2.3".
        if (arguments.getBoolean("isRelease"))
        {
            textViewVersion.setText(String.format("v%s", versionName));
        }
        else
        {
            // Other builds show the text after the last hyphen, then the branch: versionName
            // "1.2.3-abc12" with gitBranch "dev" gives "abc12 - dev". With no hyphen, lastIndexOf
            // returns -1 and the whole name is kept.
            textViewVersion.setText(String.format("%s - %s", versionName.substring(versionName.lastIndexOf("-") + 1), arguments.getString("gitBranch", "")));
        }

        TextView textViewAbout = view.findViewById(R.id.textViewAbout);
        // The text is cleared first so each onCreateView builds the block from scratch.
        textViewAbout.setText("");
        textViewAbout.append(Html.fromHtml("<h2>" + getString(R.string.devkit_about_this_app_title) + "</h2>"));
        textViewAbout.append(getString(R.string.devkit_about_app));
        textViewAbout.append("\n\n\n");
        textViewAbout.append(Html.fromHtml("<h2>" + getString(R.string.devkit_about_handheld_title) + "</h2>"));
        textViewAbout.append(getString(R.string.devkit_about_handheld));

        String licensesAsset = arguments.getString("licensesAsset", null);
        if (licensesAsset != null)
        {
            try
            {
                // The asset must be a JSON array of objects with project, version, year,
                // developers and licenses fields.
                JSONArray dependencies = new JSONArray(readAsset(licensesAsset));
                textViewAbout.append("\n\n\n");
                textViewAbout.append(Html.fromHtml("<h2>" + getString(R.string.devkit_about_licences_title) + "</h2>"));
                for (int i = 0; i < dependencies.length(); i++)
                {
                    JSONObject json = dependencies.getJSONObject(i);
                    try
                    {
                        StringBuilder licenseInfo = new StringBuilder();
                        licenseInfo.append(json.getString("project")).append(" (").append(json.getString("version")).append(")").append("\n");
                        licenseInfo.append("Copyright \u00a9 ");
                        // An empty year and the literal text "null" both fall back to "20xx". A
                        // missing year key makes getString throw, which the per-entry catch
                        // reports.
                        if (!TextUtils.isEmpty(json.getString("year")) && !json.getString("year").equals("null"))
                        {
                            licenseInfo.append(json.getString("year"));
                        }
                        else
                        {
                            licenseInfo.append("20xx");
                        }
                        licenseInfo.append(" ");
                        // Only the first developer and the first license of each entry are shown.
                        if (json.getJSONArray("developers").length() == 0)
                        {
                            licenseInfo.append("The original author or authors");
                        }
                        else
                        {
                            licenseInfo.append(json.getJSONArray("developers").getString(0));
                        }
                        licenseInfo.append("\n");
                        if (json.getJSONArray("licenses").length() > 0)
                        {
                            licenseInfo.append(json.getJSONArray("licenses").getJSONObject(0).getString("license")).append("\n");
                        }
                        else
                        {
                            licenseInfo.append("No License Found").append("\n");
                        }

                        textViewAbout.append(licenseInfo.append("\n").toString());
                    }
                    catch (Exception ex)
                    {
                        // A bad entry is reported inline and the loop continues. If the entry also
                        // lacks project, getString throws JSONException here, which ends the whole
                        // list through the outer catch.
                        textViewAbout.append("Error: " + ex.getMessage() + " on " + json.getString("project") + "\n\n");
                    }
                }
            }
            catch (JSONException | IOException e)
            {
                // A missing asset or a malformed top-level array ends up here, after any sections
                // already appended.
                textViewAbout.append("Failed to load dependency licenses");
            }
        }
        textViewAbout.append("\n\n");

        String attributionsAsset = arguments.getString("attributionsAsset", null);
        if (attributionsAsset != null)
        {
            try
            {
                // The heading is appended before the asset is read, so a failure shows the heading
                // followed by the failure message.
                textViewAbout.append(Html.fromHtml("<h2>" + getString(R.string.devkit_about_attribution_title) + "</h2>"));
                JSONArray attributions = new JSONArray(readAsset(attributionsAsset));
                for (int i = 0; i < attributions.length(); i++)
                {
                    // Each array element is read as a string and followed by a blank line.
                    textViewAbout.append(attributions.getString(i) + "\n\n");
                }
            }
            catch (JSONException | IOException e)
            {
                textViewAbout.append("Failed to load attributions");
            }
        }

        return view;
    }

    private String readAsset(String filename) throws IOException
    {
        InputStream is = getResources().getAssets().open(filename);
        // The buffer is sized from available() and filled by one read, and the bytes are decoded
        // with the platform default charset.
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        return new String(buffer);
    }

    private void openUrl(String url)
    {
        // appendQueryParameter encodes each value and adds it after any query already in the URL.
        // With the defaults, the three parameters are MaxGoApps, Referral and MaxGo_Outbound.
        Uri uri = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("utm_source", utmSource)
                .appendQueryParameter("utm_medium", utmMedium)
                .appendQueryParameter("utm_campaign", utmCampaign)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public static class Builder extends BaseBuilder<Builder>
    {
        public Builder(Context context)
        {
            super(context);
        }

        public AboutFragment build()
        {
            AboutFragment fragment = new AboutFragment();
            // The builder's bundle becomes the arguments that onCreateView reads.
            fragment.setArguments(getBundle());
            return fragment;
        }

    }
}
