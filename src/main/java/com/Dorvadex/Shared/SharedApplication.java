/*
 * Base application class that publishes a process-wide context and instance through static fields,
 * applies the stored locale at start-up and on each configuration change, and installs a crash
 * handler. Subclasses supply their app-specific settings through the abstract getters. It also
 * keeps first-run timestamps in small files on external storage and falls back to the package
 * install time when those files cannot be read or written.
 */
package com.Dorvadex.Shared;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;

import com.Dorvadex.Shared.licensing.FeatureLicense;
import com.Dorvadex.Shared.licensing.LicenseType;
import com.Dorvadex.Shared.licensing.StorageItem;
import com.Dorvadex.Shared.logging.TaggedLogger;
import com.Dorvadex.Shared.util.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

public abstract class SharedApplication extends Application
{
    /**
     * Set to this object in the constructor, then replaced in onCreate by getApplicationContext
     * when that is not null.
     */
    private static Context appContext;
    private static LocaleSettings localeManager = new LocaleSettings();
    private static SharedApplication instance = null;

    public abstract LicenseType getSettings();

    public abstract String getLocaleCode();

    public abstract int getBuildNumber();

    public abstract ArrayList<FeatureLicense> getReports();

    public abstract StorageItem[] getStorageItems();

    public abstract String getAppId();

    public abstract String getAppName();

    public abstract ArrayList<String> getBackupPaths();

    protected abstract String getVersionPrefix();

    public abstract String getDataFolderName();

    public abstract int getVersionCode();

    public SharedApplication()
    {
        SharedApplication.appContext = this;
        SharedApplication.instance = this;
    }

    public static Context getAppContext()
    {
        return resolveContext(null);
    }

    public static Context resolveContext(Context c)
    {
        // Callers get c back only while no SharedApplication has been constructed.
        if (appContext != null) return appContext;
        else return c;
    }

    public static SharedApplication getInstance()
    {
        return instance;
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
        updateLanguage();
	}

    private void updateLanguage()
    {
        try
        {
            // Applies the current locale code to the app context again; errors are logged and not
            // thrown, so a configuration change cannot fail here.
            localeManager.changeLocale(appContext, localeManager.getLocale().getCode());
        }
        catch (Throwable e)
        {
            new TaggedLogger(SharedApplication.class, "Application").errorWithTrace("Error in updateLanguage", e);
        }
	}

    @Override
    public void onCreate()
    {
        localeManager.applyLocale(this);
        super.onCreate();

        if(getApplicationContext()!=null)
        {
            appContext = getApplicationContext();
        }

        //register our crash handler
        CrashHandler.install(localeManager.getRecordingFolder());
    }

    private Date getInstallDate()
    {
        Date installDate = null;

        try
        {
            // firstInstallTime is in epoch milliseconds; if the lookup fails, the current time is
            // used.
            installDate = new Date(getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime);
        }
        catch (Throwable tr)
        {
            installDate = new Date();
        }
        return installDate;
    }

    public Date getLastVersionDate()
    {
        // Stored under "lv_" plus the version prefix, apart from the first-run file that
        // getFirstRunDate uses.
        return loadOrCreateDate("lv_" + getVersionPrefix(), getInstallDate());
    }

    public Date getFirstRunDate()
    {
        return loadOrCreateDate(getVersionPrefix(), getInstallDate());
    }

    // Reads the timestamp stored in the named file, creating it with the current time if missing
    private Date loadOrCreateDate(String name, Date defaultValue)
    {
        Date result = null;

        try
        {
            // The file sits in Android/data under the external storage root, with folders made as
            // needed; mkdir results are ignored, so a failure shows up as the write below
            // throwing.
            File externalDir = Environment.getExternalStorageDirectory();
            File app = new File(externalDir, "Android");
            if (!app.exists()) app.mkdir();
            File folder = new File(app, "data");
            if (!folder.exists()) folder.mkdir();
            File lastRunFile = new File(folder, name);
            // A missing file records the current time, not defaultValue; the default is used only
            // when something throws.
            if (!lastRunFile.exists())
            {
                result = new Date();
                FileWriter writer = new FileWriter(lastRunFile);
                writer.write(Long.toString(result.getTime()));
                writer.close();
            }
            else
            {
                String strDate = FileUtils.readFile(lastRunFile);
                // The file holds epoch milliseconds as decimal text, so "1000" becomes Date(1000);
                // trim removes a trailing newline.
                result = new Date(Long.parseLong(strDate.trim()));
            }
        }
        catch (Throwable tr)
        {
            // Any failure, such as unparseable content or storage that cannot be reached, returns
            // defaultValue.
            result = defaultValue;
        }

        return result;
    }

    public File getExternalDataDir()
    {
        File externalDir = Environment.getExternalStorageDirectory();
        File dataDir = new File(externalDir, getDataFolderName());
        // The mkdir result is ignored; the directory is returned whether or not it exists.
        dataDir.mkdir();
        return dataDir;
    }

    public String getExternalDataPath()
    {
        return getExternalDataDir().getAbsolutePath();
    }
}
