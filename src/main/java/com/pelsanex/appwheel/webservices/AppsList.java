/*
 * Jackson target for the whole apps list body, holding the entries and an md5 string.
 */
package com.pelsanex.appwheel.webservices;

import java.util.List;

public class AppsList
{
    public List<ApplicationLec> apps;
    public String md5;
}
