/*
 * Jackson fills this plain data holder from one entry of the apps list JSON, one public field per
 * property.
 */
package com.pelsanex.appwheel.webservices;

import java.util.List;

public class ApplicationLec
{
    public String id;
    public String title;
    public String description;
    public String releaseNotes;
    public List<String> screenShots;
    public String icon;
    public String gradient;
    public String version;
}
